package com.pb.spectrum.component.index.search.impl.es;

import com.pb.spectrum.component.api.persistence.index.search.BoolQuery;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;

/**
 * Places the bool query, or the simple query string of a Simple search, directly as the search
 * query so its clauses contribute to relevance scoring.
 */
public class QueryContextBuilderType implements ESQueryType {

	@Override
	public Search setQueryContext(BoolQuery boolQuery, SimpleQueryString simpleQueryString) {
		if (simpleQueryString != null) {
			return SearchBuilder.builder().query(QueryBuilder.builder().simpleQueryString(simpleQueryString).build()).build();
		}
		return  SearchBuilder.builder().query(QueryBuilder.builder().boolQuery(boolQuery).build()).build();
	}
}
