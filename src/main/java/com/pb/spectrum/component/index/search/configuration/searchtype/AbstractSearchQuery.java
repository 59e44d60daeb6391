package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every search query, simple or complex. The name identifies the query in error messages.
 * 
 */
@XmlRootElement
@XmlType(name = "AbstractSearchQuery")
public abstract class AbstractSearchQuery
{
	/**
	 * Bound by JAXB through the getter and setter; nothing here requires it to be set or unique.
	 */
	private String queryName;

	public String getQueryName()
	{
		return queryName;
	}

	public void setQueryName(String pQueryName)
	{
		queryName = pQueryName;
	}
}
