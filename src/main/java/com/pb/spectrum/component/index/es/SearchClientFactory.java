/*
 * Builds the search client for a search configuration: a sorting client when sorting is on, with
 * its sort field and order set, and the plain client otherwise. Before that it checks whether any
 * output field or query field name contains a dot, since that flag makes the client fetch the
 * index's field-name conversion map.
 */
package com.pb.spectrum.component.index.es;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.persistence.index.search.Sort;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;

import java.util.List;
import java.util.Map;

public class SearchClientFactory {

  public static SearchClient createSearchClient(SearchConfiguration searchConfiguration,
                                                IndexBuilderConfiguration config,
                                                Client client,
                                                DataMapFactory mapFactory,
                                                Map<String, OutputField> outputFieldMap) {

    SearchClient searchClient = null;
    // Output fields are checked first; the query tree is walked only when no output field has a
    // dotted stored name.
    boolean hasDotFieldsInQuery = checkDotFields(searchConfiguration);

    if (searchConfiguration.isSort()) {
      searchClient = new ESSearchSortClient(config, client, mapFactory, outputFieldMap, hasDotFieldsInQuery);
      // With no order given, the sort configuration keeps its ascending default.
      SortConfiguration sortConfiguration = new SortConfiguration(searchConfiguration.getSortBy());
      // Only the exact text "DESC" switches the order; "desc" or any other value keeps the
      // default.
      if ("DESC".equals(searchConfiguration.getOrderBy()))
        sortConfiguration.setOrderBy(Sort.SortOrder.desc);
      ((ESSearchSortClient) searchClient).setSortConfiguration(sortConfiguration);
    }
    else {
      searchClient = new ESSearchClient(config, client, mapFactory, outputFieldMap, hasDotFieldsInQuery);
    }

    return searchClient;
  }

  private static boolean checkDotFields(SearchConfiguration searchConfiguration) {
    boolean hasDotInOutputFields = findDotInOutputFields(searchConfiguration.getOutputFields());
    return hasDotInOutputFields || findDotFields(searchConfiguration.getSearchQuery().getSearchQueries());
  }

  private static boolean findDotInOutputFields(List<OutputField> outputFields) {
    if (outputFields != null) {
      for (OutputField outputField : outputFields) {
        if ( outputField != null &&
             outputField.getStoredField() != null  &&
             outputField.getStoredField().getName() != null &&
             outputField.getStoredField().getName().contains(".")
           ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Walks nested complex queries recursively, e.g. a complex query holding a simple query on
   * "address.city" returns true; queries of neither kind are skipped.
   */
  private static boolean findDotFields(List<AbstractSearchQuery> searchQueries) {
    if(searchQueries != null) {
      for (AbstractSearchQuery abstractSearchQuery : searchQueries) {
        if(abstractSearchQuery instanceof ComplexSearchQuery) {
          if (findDotFields(((ComplexSearchQuery) abstractSearchQuery).getSearchQueries())) {
            return true;
          }
        }
        else if(abstractSearchQuery instanceof AbstractSimpleSearchQuery) {
          // Simple queries are assumed to have a non-null field name here, unlike the null checks
          // used for output fields.
          if (((AbstractSimpleSearchQuery)abstractSearchQuery).getIndexFieldName().contains(".")) {
            return true;
          }
        }
      }
    }

    return false;
  }
}
