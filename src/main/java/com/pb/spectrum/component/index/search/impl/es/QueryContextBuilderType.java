package com.pb.spectrum.component.index.search.impl.es;

import com.pb.spectrum.component.api.persistence.index.search.BoolQuery;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;

/**
 * Places the bool query directly as the search query so its clauses contribute to relevance
 * scoring; the simple query string is ignored.
 */
public class QueryContextBuilderType implements ESQueryType {

	@Override
	public Search setQueryContext(BoolQuery boolQuery, SimpleQueryString simpleQueryString) {
		return  SearchBuilder.builder().query(QueryBuilder.builder().boolQuery(boolQuery).build()).build();
	}
}
