/*
 * Chooses, once at construction, the strategy that places a query into a Search, and sends each
 * generateQueryContext call to it. The filtered strategy is used only when the configuration
 * disables the relevance factor and the Elasticsearch query type equals "filtered"; otherwise the
 * scoring query-context strategy is used.
 */
package com.pb.spectrum.component.index.search.impl.es;

import com.pb.spectrum.component.api.persistence.index.search.BoolQuery;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;
import com.pb.spectrum.component.index.es.server.ElasticSearchConfig;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;

public class QueryContextBuilder {
	/**
	 * Set only in the constructor, so later changes to the configured query type don't affect an
	 * existing builder.
	 */
	private ESQueryType esQueryType;
	private static final String FILTERED_QUERY = "filtered";
	
	public QueryContextBuilder(SearchConfiguration searchConfiguration) {
		initializeContext(searchConfiguration);
	}

	private void initializeContext(SearchConfiguration searchConfiguration) {
		String queryType = ElasticSearchConfig.getQueryType();
		// The && short-circuits, so a null configured query type throws a NullPointerException
		// only when the relevance factor is disabled.
		if (!searchConfiguration.isEnableRelevanceFactor()
				&& queryType.equals(FILTERED_QUERY)) {
			esQueryType = new FilteredContextBuilderType();
		}
		else
		{
			esQueryType = new QueryContextBuilderType();
		}
	}
	
	protected Search generateQueryContext(BoolQuery boolQuery, SimpleQueryString simpleQueryString) {
		return esQueryType.setQueryContext(boolQuery, simpleQueryString);
	}

}
