package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This Contains any search query type requires any keyword present in the search string to be present in the
 * searchable data
 * 
 */
@XmlRootElement
@XmlType(name = "ContainsAnySearchQuery")
public class ContainsAnySearchQuery extends AbstractSimpleSearchQuery
{
	/**
	 * Like the other subclasses, this hides the parent constant. The override below is what makes
	 * getQueryType return "Contains Any".
	 */
	public static final String QUERY_TYPE = "Contains Any";

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}
}
