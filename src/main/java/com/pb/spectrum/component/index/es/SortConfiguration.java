package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.api.persistence.index.search.Sort;

/**
 * The field that search results are sorted by and its order, ascending unless set.
 */
public class SortConfiguration {
  private final String sortBy;
  /**
   * Ascending unless setOrderBy is called.
   */
  private Sort.SortOrder orderBy = Sort.SortOrder.asc;

  public SortConfiguration(String sortBy) {
    this.sortBy = sortBy;
  }

  public String getSortBy() {
    return sortBy;
  }

  public Sort.SortOrder getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(Sort.SortOrder orderBy) {
    this.orderBy = orderBy;
  }
}
