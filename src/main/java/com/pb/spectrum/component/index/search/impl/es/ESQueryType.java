package com.pb.spectrum.component.index.search.impl.es;

import com.pb.spectrum.component.api.persistence.index.search.BoolQuery;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;

/**
 * Interface to encapsulate the different types of ElasticSearch queries into search context.
 * This is the interface contract of search context for ElasticSearch Scrolling Search.
 */
public interface ESQueryType {
    
    /**
     * Exactly one of the two queries is normally non-null; the implementation wraps whichever is
     * set into the search object.
     */
    Search setQueryContext(BoolQuery boolQuery, SimpleQueryString simpleQueryString);

}
