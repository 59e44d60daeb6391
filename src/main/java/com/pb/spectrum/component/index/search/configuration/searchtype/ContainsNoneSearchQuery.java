package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Contains none search query type requires the keywords present in the search string to be absent in the
 * searchable data
 * 
 */
@XmlRootElement
@XmlType(name = "ContainsNoneSearchQuery")
public class ContainsNoneSearchQuery extends AbstractSimpleSearchQuery
{
	/**
	 * This hides the parent constant. Without the override below, this query would report
	 * "Contains" and lose its negation.
	 */
	public static final String QUERY_TYPE = "Contains None";

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
