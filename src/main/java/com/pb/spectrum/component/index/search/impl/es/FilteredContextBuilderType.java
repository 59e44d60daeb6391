/*
 * Wraps a search condition in the filter clause of a bool query, next to a must clause that holds
 * a match-all query, and returns the result as a Search. When both inputs are given, the simple
 * query string is used and the bool query is ignored.
 */
package com.pb.spectrum.component.index.search.impl.es;

import com.pb.spectrum.component.api.persistence.index.search.BoolQuery;
import com.pb.spectrum.component.api.persistence.index.search.BoolQueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Filter;
import com.pb.spectrum.component.api.persistence.index.search.Query;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilteredContextBuilderType implements ESQueryType {

	@Override
	public Search setQueryContext(BoolQuery boolQuery, SimpleQueryString simpleQueryString) {
		Filter filter = null;
		List<Query> matchAllQueryList = new ArrayList<Query>();
		Query matchAllQuery = QueryBuilder.builder().matchAll(new HashMap<>()).build();
		// A non-null simple query string takes precedence, so a non-null bool query passed with it
		// is dropped.
		if (simpleQueryString != null) {
			filter = new Filter(null, simpleQueryString);
		}
		else {
			 filter = new Filter(boolQuery, null);
		}
		
		matchAllQueryList.add(matchAllQuery);
		// The match-all must clause makes every document a candidate, and the filter then narrows
		// that set without adding its own scoring.
		BoolQuery boolFilteredQuery = BoolQueryBuilder.builder().must(matchAllQueryList).filter(filter).build();
		return SearchBuilder.builder().query(QueryBuilder.builder().boolQuery(boolFilteredQuery).build()).build();
	}

}
