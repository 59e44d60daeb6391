/*
 * Holds the settings shared by single-field queries that JAXB reads from and writes to XML. These
 * are a boost weight starting at 1, an index field name, the first search field, and a
 * blank-handling flag starting at true. Subclasses add their own settings and override
 * getQueryType to report their own label.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import com.pb.spectrum.component.index.search.SearchField;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Base search query class which is used in constructing simple queries.
 * 
 */
@XmlRootElement
@XmlType(name = "AbstractSimpleSearchQuery")
public abstract class AbstractSimpleSearchQuery extends AbstractSearchQuery
{

	public static final String QUERY_TYPE = "Contains";

	private float boost = 1;

	private String indexFieldName;

	private SearchField firstSearchField;

	private boolean ignoreBlanks = true;

	public float getBoost()
	{
		return boost;
	}

	public void setBoost(float pBoost)
	{
		boost = pBoost;
	}

	public String getIndexFieldName()
	{
		return indexFieldName;
	}

	public void setIndexFieldName(String pIndexFieldName)
	{
		indexFieldName = pIndexFieldName;
	}

	public SearchField getFirstSearchField()
	{
		return firstSearchField;
	}

	public void setFirstSearchField(SearchField pFirstSearchField)
	{
		firstSearchField = pFirstSearchField;
	}

	/**
	 * Returns this class's constant even when called on a subclass. A subclass's own QUERY_TYPE
	 * only hides this field, so the label changes only where a subclass overrides this method.
	 */
	public String getQueryType()
	{
		return QUERY_TYPE;
	}

	public boolean isIgnoreBlanks()
	{
		return ignoreBlanks;
	}

	@XmlElement(defaultValue = "true")
	public void setIgnoreBlanks(boolean ignoreBlanks)
	{
		this.ignoreBlanks = ignoreBlanks;
	}
}
