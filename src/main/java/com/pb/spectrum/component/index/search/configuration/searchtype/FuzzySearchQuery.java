package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fuzzy search query type. This search query type accepts an additional parameter <strong>maxEdits</strong>.
 * Increasing this value allows for a larger number of differences between given search string args. The default is
 * <code>2</code>.
 * 
 */

@XmlRootElement
@XmlType(name = "FuzzySearchQuery")
public class FuzzySearchQuery extends AbstractSimpleSearchQuery
{
	public static final String QUERY_TYPE = "Fuzzy";

	/**
	 * The default of 2 applies when maxEdits is absent from the XML. No bounds are checked here,
	 * so zero or negative values pass through unchanged.
	 */
	private int maxEdits = 2;

	public int getMaxEdits()
	{
		return maxEdits;
	}

	public void setMaxEdits(int pMaxEdits)
	{
		maxEdits = pMaxEdits;
	}

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}

}
