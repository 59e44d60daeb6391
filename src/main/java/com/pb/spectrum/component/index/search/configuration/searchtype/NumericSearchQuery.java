/*
 * Marks a simple query as numeric; it adds no settings and only reports the Numeric label in place
 * of the inherited Contains.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Numeric search query type.
 * 
 */
@XmlRootElement
@XmlType(name = "NumericSearchQuery")
public class NumericSearchQuery extends AbstractSimpleSearchQuery
{
	public static final String QUERY_TYPE = "Numeric";

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
