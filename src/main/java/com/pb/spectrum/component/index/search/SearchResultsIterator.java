package com.pb.spectrum.component.index.search;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;

/**
 * Iterates results from a search and may also expose a total and candidate count.
 */
public interface SearchResultsIterator extends Iterator<DataMap> {

    /**
     *
     * @return the total count of all documents that matched search (total possible records to be obtained via search operation)
     */
    public long getTotalMatchCount();

    /**
     *
     * @return the total number of candidates involved in the search in searching for the result set.
     * In other words, this is the number of documents that were searched to get the results set.
     */
    public long getCandidateCount();

}
