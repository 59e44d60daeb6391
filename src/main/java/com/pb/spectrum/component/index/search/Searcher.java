package com.pb.spectrum.component.index.search;

import com.pb.spectrum.component.index.IndexerException;

import java.util.Map;

/**
 * Searches an index through a generic parameter map.
 */
public interface Searcher {

    /**
     * Searches for a given set of parameters.  The parameters required are containing all the backing information for the search
     * @param parameterMap parameters used for search
     *  (this is a generic map so that implementers can do what is needed with the specific set of parameters)
     * @return a {@link SearchResultsIterator} instance allowing for access to search result documents (represented by {@link DataMap}s).
     * @throws SearcherException if anything goes wrong
     */
    public SearchResultsIterator search(Map parameterMap) throws SearcherException, IndexerException;

}
