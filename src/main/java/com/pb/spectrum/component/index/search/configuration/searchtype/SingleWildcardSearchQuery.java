/*
 * Adds a wildcard string and a position to a simple query; both are stored and returned without
 * validation.
 */
package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple Search query with a wildcard character placed at a given position.
 */

@XmlRootElement
@XmlType(name = "SingleWildcardSearchQuery")
public class SingleWildcardSearchQuery extends AbstractSimpleSearchQuery
{
	/**
	 * Unlike the other labels, this one is lowercase, so any comparison against it must use the
	 * exact case.
	 */
	public static final String QUERY_TYPE = "wildcard";

	private String wildcardChar;

	/**
	 * Defaults to 0 when unset.
	 */
	private int position;

	public String getWildcardChar()
	{
		return wildcardChar;
	}

	public void setWildcardChar(String pWildcardChar)
	{
		wildcardChar = pWildcardChar;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int pPosition)
	{
		position = pPosition;
	}

	@Override
	public String getQueryType()
	{
		return QUERY_TYPE;
	}

}
