/*
 * Runs searches against one Elasticsearch index and turns the hits into DataMap rows keyed by
 * stage field names. search converts the 1-based start index to an offset, then picks a single
 * list request when fewer hits are wanted than one fetch batch holds, or a scrolling request
 * otherwise, and retries the choice with a pause after each failure. Both paths pass the query
 * through populateQueryBuilderParameters, a hook that subclasses override, and attach the
 * hash-to-dot field map when dotted names are in use. The map is fetched once in the constructor
 * and only when the caller says the query has dotted fields.
 */
package com.pb.spectrum.component.index.es;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.configuration.impl.IndexConfigurationManagerImpl;
import com.pb.spectrum.component.index.search.ListSearchResultsIterator;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.impl.es.ESScrollingSearchResultsIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ESSearchClient implements SearchClient {

  private static final Log log = LogFactory.getLog(ESSearchClient.class);

  protected final String indexName;
  protected DataMapFactory mapFactory;
  protected Map<String, OutputField> outputFieldMap;
  protected String indexType;
  protected Client client;
  private String[] fields;
  /**
   * Null unless the constructor was told dotted field names are in use; it is set on every
   * SearchRequest.
   */
  private Map<String, String> dotFieldsConversionMap = null;

  public ESSearchClient(IndexBuilderConfiguration config, Client client, DataMapFactory mapFactory, Map<String, OutputField> outputFieldMap, boolean hasDotFieldsInQuery) {
    // The type name is this lowercased name plus "_type".
    this.indexName = config.getIndexName().toLowerCase();
    this.mapFactory = mapFactory;
    this.outputFieldMap = outputFieldMap;
    this.indexType = indexName + "_type";
    this.client = client;
    this.fields = new String[outputFieldMap.keySet().size()];
    fields = outputFieldMap.keySet().toArray(fields);

    if (hasDotFieldsInQuery) {
      populateDotFieldsConversionMap();
    }
  }

  private void populateDotFieldsConversionMap() {
    this.dotFieldsConversionMap = client.populateFieldsMapHashToDot(this.indexName, this.indexType);
  }

  @Override
  public SearchResultsIterator search(Search searchQuery, int maxHits, int startIndex, int fetchBatchSize, boolean returnMatchCount) {

    // startIndex counts from 1, so a start index of 1 becomes an offset of 0.
    int resultOffset = startIndex - 1;

    SearchResultsIterator searchResultsIterator = null;
    for (int retryCounter = 0; retryCounter < IndexConfigurationManagerImpl.maxESExceptionRetryCount; retryCounter++) {
      try {
        // E.g. maxHits 50 with a batch size of 100 makes one request of size 50, while maxHits 500
        // scrolls in pages of 100.
        if (maxHits < fetchBatchSize)
          searchResultsIterator = searchList(searchQuery, maxHits, resultOffset, returnMatchCount);
        else
          searchResultsIterator = searchScroll(searchQuery, maxHits, resultOffset, fetchBatchSize, returnMatchCount);
        break;
      } catch (Exception e) {
        log.warn("Exception during search operation.....retrying");
        try {
          Thread.sleep(IndexConfigurationManagerImpl.maxESExceptionRetryInterval);
        } catch (InterruptedException ex) {
          throw new RuntimeException(ex);
        }
        // Even the last failed attempt sleeps first; its cause is then wrapped in a
        // RuntimeException.
        if ((retryCounter + 1) == IndexConfigurationManagerImpl.maxESExceptionRetryCount) throw new RuntimeException(e);
      }
    }

    return searchResultsIterator;
  }

  private SearchResultsIterator searchList(Search searchQuery, int maxHits, int resultOffset, boolean isReturnMatchCount) {

    List<Map<String, String>> searchList = null;
    // A null query returns an empty iterator without calling the client.
    if (searchQuery == null) return new ListSearchResultsIterator();

    this.populateQueryBuilderParameters(searchQuery, resultOffset);

    searchQuery.setSize(maxHits);

    SearchRequest searchRequest = new SearchRequest(indexName, indexType, searchQuery, false);
    searchRequest.setDotFieldsMap(dotFieldsConversionMap);
    SearchResults searchResults = this.client.search(searchRequest);

    searchList = searchResults.getCandidates();
    long totalResultCount = searchResults.getTotalHits();
    // Never more than maxHits rows, nor more than the hits returned, e.g. maxHits 10 with 7 hits
    // gives 7.
    long candidateCount = Math.max(Math.min(maxHits, searchList.size()), 0);

    List<DataMap> outputList = new ArrayList<>();

    int count = 0;

    for (Map<String, String> searchHit : searchList) {
      DataMap map = mapFactory.create();
      
      outputList.add(map);
      // Hit values are looked up by output-field key and stored under the stage field name; a key
      // absent from the hit stores null.
      this.outputFieldMap.forEach((key, value) -> map.put(value.getStageField().getName(), searchHit.get(key)));
      map.put("CandidateCount", candidateCount);

      if (isReturnMatchCount) {
        map.put("TotalMatchCount", Long.toString(totalResultCount));
      }

      count++;
      // Stops once candidateCount rows are built, so extra hits are ignored.
      if (count == candidateCount)
        break;
    }

    return new ListSearchResultsIterator(outputList, candidateCount, totalResultCount);
  }

  /**
   * Base behaviour sets only the offset; subclasses add further request settings here.
   */
  protected Search populateQueryBuilderParameters(Search searchQuery, int resultOffset) {

    searchQuery.setFrom(resultOffset);

    return searchQuery;
  }

  private SearchResultsIterator searchScroll(Search searchQuery, int maxHits, int resultOffset, int fetchBatchSize, boolean returnMatchCount) {

    if (searchQuery == null) return new ListSearchResultsIterator();

    this.populateQueryBuilderParameters(searchQuery, resultOffset);

    // Here the size is the page size per scroll call; the iterator receives maxHits and the offset
    // to limit the total.
    searchQuery.setSize(fetchBatchSize);

    SearchRequest searchRequest = new SearchRequest(indexName, indexType, searchQuery, true);
    searchRequest.setDotFieldsMap(this.dotFieldsConversionMap);

    SearchResults searchResults = this.client.search(searchRequest);

    return new ESScrollingSearchResultsIterator(client, mapFactory, outputFieldMap, searchResults, maxHits, resultOffset, returnMatchCount);

  }

}
