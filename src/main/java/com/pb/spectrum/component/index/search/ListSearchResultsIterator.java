package com.pb.spectrum.component.index.search;

import com.g1.dcg.stage.DataMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link SearchResultsIterator} that uses a simple previously fetched data {@link java.util.List} as an underlying means of iteration.
 */
public class ListSearchResultsIterator implements SearchResultsIterator {

    private final long totalMatchCount;
    private final long candidateCount;

    private Iterator<DataMap> resultsIterator;
    private List<DataMap> results;

    /**
     * Creates an empty search results iterator.
     */
    public ListSearchResultsIterator() {
        // Both counts are zero and the shared immutable empty list is used, so hasNext is false
        // from the start.
        this(Collections.EMPTY_LIST, 0, 0);
    }

    /**
     * The list is held by reference, not copied; changing it after construction can break the
     * iterator with a concurrent-modification error.
     */
    public ListSearchResultsIterator(List<DataMap> results, long candidateCount, long totalMatchCount) {
        this.results = results;
        resultsIterator = results.iterator();
        this.candidateCount = candidateCount;
        this.totalMatchCount = totalMatchCount;
    }

    /**
     * Method to fetch the list of search results.
     * @return result List
     */
    public List<DataMap> getResults(){
        // Returns the same list being iterated, including elements next has already returned.
        return this.results;
    }

    @Override
    public long getTotalMatchCount() {
        return totalMatchCount;
    }

    @Override
    public long getCandidateCount() {
        return candidateCount;
    }

    @Override
    public boolean hasNext() {
        return resultsIterator.hasNext();
    }

    @Override
    public DataMap next() {
        return resultsIterator.next();
    }

}
