package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Contains all search query type requires all keywords present in the search string to be present in the
 * searchable data
 * 
 */
@XmlRootElement
@XmlType(name = "ContainsAllSearchQuery")
public class ContainsAllSearchQuery extends AbstractSimpleSearchQuery
{
	/**
	 * This value differs from the inherited "Contains" constant, and getQueryType must be
	 * overridden to return it. A field alone would not be picked up by the inherited method.
	 */
	public static final String QUERY_TYPE = "Contains All";

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
