package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple Search query that matches fields that begin with the full search text.
 * 
 */
@XmlRootElement(name = "prefixSearchQuery")
@XmlType(name = "PrefixSearchQuery")
public class StartsWithSearchQuery extends AbstractSimpleSearchQuery
{
	/**
	 * The XML element is "prefixSearchQuery", not the class name, so stored configurations must
	 * use that element name.
	 */
	public static final String QUERY_TYPE = "Starts With";

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
