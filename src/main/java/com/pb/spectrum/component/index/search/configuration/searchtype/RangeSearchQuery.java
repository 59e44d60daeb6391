package com.pb.spectrum.component.index.search.configuration.searchtype;

import com.pb.spectrum.component.index.search.SearchField;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Range search query type.Search logic checks the occurrence of searchable field between two values.
 * 
 */
@XmlRootElement
@XmlType(name = "RangeSearchQuery")
public class RangeSearchQuery extends AbstractSimpleSearchQuery
{
	public static final String QUERY_TYPE = "Range";

	/**
	 * This is the upper bound of the range. The lower bound is firstSearchField from the base
	 * class. Their order is not checked here.
	 */
	private SearchField toField;

	public SearchField getToField()
	{
		return toField;
	}

	public void setToField(SearchField pToField)
	{
		toField = pToField;
	}

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
