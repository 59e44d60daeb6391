package com.pb.spectrum.component.index.search.configuration.searchtype;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ExactMatch search query type.Search logic looks for exact match in the searchable fields
 * 
 */
@XmlRootElement
@XmlType(name = "ExactMatchSearchQuery")
public class ExactMatchSearchQuery extends AbstractSimpleSearchQuery
{

}
