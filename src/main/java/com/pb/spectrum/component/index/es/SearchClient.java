package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.index.search.SearchResultsIterator;

/**
 * Implementations take a 1-based startIndex.
 */
public interface SearchClient {

  /**
   * Perform the search
   * @param searchQuery - the data we use to search
   * @param maxHits - max hits that we want to get
   * @param startIndex - start index
   * @param fetchBatchSize - maximum documents returned with any single call to ES in scrolling mode
   * @param isReturnMatchCount - whether the total match count is added to each result
   * @return the search results iterator
   */
  SearchResultsIterator search(Search searchQuery, int maxHits, int startIndex, int fetchBatchSize, boolean isReturnMatchCount);


}
