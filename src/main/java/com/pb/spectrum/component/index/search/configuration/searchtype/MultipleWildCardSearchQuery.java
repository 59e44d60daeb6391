package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pattern search query type. Each wildcard character of the <strong>pattern</strong> is inserted into the search
 * text at its own position.
 * 
 */
@XmlRootElement
@XmlType(name = "MultipleWildCardSearchQuery")
public class MultipleWildCardSearchQuery extends AbstractSimpleSearchQuery
{
	/**
	 * The same type name for every instance; getQueryType returns it.
	 */
	public static final String QUERY_TYPE = "Pattern";

	/**
	 * In the shared search tests, pattern xxx* with input tur finds only Alan Turing.
	 */
	private String pattern;

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pPattern)
	{
		pattern = pPattern;
	}

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
