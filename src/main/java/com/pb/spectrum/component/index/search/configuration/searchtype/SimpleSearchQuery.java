package com.pb.spectrum.component.index.search.configuration.searchtype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple search query type. The input value of indexFieldName is searched in all of the indexed fields, analyzed
 * with the given analyzer.
 * 
 */
@XmlRootElement
@XmlType(name = "SimpleSearchQuery")
public class SimpleSearchQuery extends AbstractSimpleSearchQuery
{
	/**
	 * The same type name for every instance; getQueryType returns it.
	 */
	public static final String QUERY_TYPE = "Simple";

	/**
	 * Starts empty, not null, so a query with no indexedFields elements still has a list; each
	 * element names one field to search.
	 */
	private List<String> indexedFields = new ArrayList<String>();

	/**
	 * Used when the configuration gives no analyzer.
	 */
	private String analyzer = "Standard";

	/**
	 * Returns the held list, not a copy, so changes to it change this query.
	 */
	public List<String> getIndexedFields()
	{
		return indexedFields;
	}

	public void setIndexedFields(List<String> pIndexedFields)
	{
		indexedFields = pIndexedFields;
	}

	public String getAnalyzer()
	{
		return analyzer;
	}

	public void setAnalyzer(String pAnalyzer)
	{
		analyzer = pAnalyzer;
	}

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
