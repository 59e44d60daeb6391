/*
 * Extends a simple query with a second search field and a slop count, so one query can name two
 * fields; it reports the Proximity label.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import com.pb.spectrum.component.index.search.SearchField;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Proximity search query type. Holds a second search field and a <strong>slop</strong> value.
 * 
 */
@XmlRootElement
@XmlType(name = "ProximitySearchQuery")
public class ProximitySearchQuery extends AbstractSimpleSearchQuery
{
	public static final String QUERY_TYPE = "Proximity";

	private SearchField secondSearchField;

	/**
	 * Defaults to 0 when it is never set or is absent from the XML; no range check is made here.
	 */
	private int slop;

	public SearchField getSecondSearchField()
	{
		return secondSearchField;
	}

	public void setSecondSearchField(SearchField pSecondSearchField)
	{
		secondSearchField = pSecondSearchField;
	}

	public int getSlop()
	{
		return slop;
	}

	public void setSlop(int pSlop)
	{
		slop = pSlop;
	}

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
