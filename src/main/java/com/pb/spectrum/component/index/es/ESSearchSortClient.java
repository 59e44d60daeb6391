/*
 * Search client that adds one sort criterion to every query, applying the configured sort field
 * and order to the query's settings alongside the offset.
 */
package com.pb.spectrum.component.index.es;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.Sort;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.search.OutputField;

import java.util.HashMap;
import java.util.Map;

public class ESSearchSortClient extends ESSearchClient {

  /**
   * Stays null until the setter runs; a search before that fails when the hook reads the sort
   * order.
   */
  SortConfiguration sortConfiguration;

  public void setSortConfiguration(SortConfiguration sortConfiguration) {
    this.sortConfiguration = sortConfiguration;
  }

  public ESSearchSortClient(IndexBuilderConfiguration config, Client client, DataMapFactory mapFactory, Map<String, OutputField> outputFieldMap, boolean hasDotFieldsInQuery) {
    super(config, client, mapFactory, outputFieldMap, hasDotFieldsInQuery);
  }

  @Override
  protected Search populateQueryBuilderParameters(Search searchQuery, int resultOffset) {
    Map<String, Sort> sortInfo = new HashMap<>();
    // The map holds a single entry keyed by the sort field; the sort is built with the configured
    // order and null as its second argument.
    Sort sort = new Sort(sortConfiguration.getOrderBy(), null);
    sortInfo.put(sortConfiguration.getSortBy(), sort);

    searchQuery.setFrom(resultOffset);
    searchQuery.setSort(sortInfo);

    return searchQuery;
  }

}
