/*
 * Groups child queries under one operator string so that a query tree can be built, since a child
 * may itself be a ComplexSearchQuery. With field access, JAXB binds the two fields directly, and
 * the getters and setters add no logic of their own.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Complex search query type.This search qury can hold muliple simple search query or another instances of complex
 * search query
 * 
 */
@XmlRootElement
@XmlType(name = "ComplexSearchQuery")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComplexSearchQuery extends AbstractSearchQuery
{
	/**
	 * Children are written inside one wrapper element. Each child is read back as the type whose
	 * root element name matches, such as prefixSearchQuery for StartsWithSearchQuery. The list
	 * starts empty rather than null.
	 */
	@XmlElementWrapper
	@XmlElementRefs({ @XmlElementRef(type = AbstractSimpleSearchQuery.class),
			@XmlElementRef(type = ExactMatchSearchQuery.class), @XmlElementRef(type = FuzzySearchQuery.class),
			@XmlElementRef(type = ProximitySearchQuery.class), @XmlElementRef(type = RangeSearchQuery.class),
			@XmlElementRef(type = SingleWildcardSearchQuery.class), @XmlElementRef(type = ComplexSearchQuery.class),
			@XmlElementRef(type = MultipleWildCardSearchQuery.class),
			@XmlElementRef(type = StartsWithSearchQuery.class), @XmlElementRef(type = ContainsAllSearchQuery.class),
			@XmlElementRef(type = ContainsAnySearchQuery.class), @XmlElementRef(type = ContainsNoneSearchQuery.class),
			@XmlElementRef(type = NumericSearchQuery.class), @XmlElementRef(type = SimpleSearchQuery.class) })
	private List<AbstractSearchQuery> searchQueries = new ArrayList<AbstractSearchQuery>();

	private String operator;

	public List<AbstractSearchQuery> getSearchQueries()
	{
		// Returns the live list, so adding to or removing from it changes this query.
		return searchQueries;
	}

	public void setSearchQueries(List<AbstractSearchQuery> searchQueries)
	{
		// Stores the given reference without copying, so later changes to the caller's list show
		// here; passing null makes the getter return null.
		this.searchQueries = searchQueries;
	}

	public String getOperator()
	{
		return operator;
	}

	public void setOperator(String pOperator)
	{
		operator = pOperator;
	}

}
