/*
 * Reads one field's value from a record map as trimmed text, with null standing for no value.
 */
package com.pb.spectrum.component.index.search.impl;

import com.pb.spectrum.component.index.search.SearchField;

import java.util.Map;

public class SearchUtil
{
	public static String getFieldValueFromDataMap(final SearchField field, final Map dataMap)
	{
		// A missing key and a null value both give null. Otherwise toString and trimming turn "
		// abc " into "abc", and "   " into null.
		if (dataMap.get(field.getName()) != null)
		{
			final String fieldValue = dataMap.get(field.getName()).toString();
			return trimValue(fieldValue);
		}
		else
		{
			return null;
		}
	}

	/** Trims the value; blank values become null. */
	private static String trimValue(String fieldValue)
	{
		if (fieldValue != null)
		{
			fieldValue = fieldValue.trim();
			fieldValue = (fieldValue.length() > 0 ? fieldValue : null);
		}

		return fieldValue;
	}
}
