/*
 * JAXB-bound holder for one search request: the index name, the query, paging, sorting and output
 * mapping. Field access means XML elements bind straight to the fields, not to the accessors. It
 * has no logic; defaults come from SearchConstants or the Java defaults.
 */
package com.pb.spectrum.component.index.search.configuration;

import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains search information from the user
 * like the search query, outputFields, start index etc.
 */
@XmlRootElement
@XmlType(name = "SearchConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchConfiguration {
    private String indexName;
    /**
     * With no initializer this starts at 0; SearchConstants.DEFAULT_MAX_RESULTS is not applied
     * here.
     */
    private int maxHits;
    /**
     * Starts at 10000 from SearchConstants.
     */
    private int fetchBatchSize = SearchConstants.DEFAULT_FETCH_BATCH_SIZE;
    /**
     * One-based, so a value of 1 means the first result.
     */
    private int startIndex = SearchConstants.DEFAULT_START_INDEX;
    /**
     * Defaults to true, while the match-count flag defaults to false.
     */
    private boolean ignoreExtraTerms = true;
    private boolean isReturnMatchCount = false;

    /**
     * Each list entry is bound by the root element of OutputField, and the list is wrapped in an
     * outer element. The setter can replace the empty list with null.
     */
    @XmlElementWrapper
    @XmlElementRefs({
            @XmlElementRef(type = OutputField.class)
    })
    private List<OutputField> outputFields = new ArrayList<>();


    private ComplexSearchQuery searchQuery;
    private boolean enableRelevanceFactor;
    /**
     * sortBy, isSort and orderBy are free strings and a flag with no validation. Nothing here
     * links the flag to whether sortBy is set.
     */
    private String sortBy;
    private boolean isSort;
    private String orderBy;

    public boolean isSort() {
        return isSort;
    }

    /**
     * Under field access the XML element name comes from the field isSort, not from this
     * accessor's name.
     */
    public void setSort(boolean sort) {
        isSort = sort;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public boolean isEnableRelevanceFactor() {
        return enableRelevanceFactor;
    }

    public void setEnableRelevanceFactor(boolean enableRelevanceFactor) {
        this.enableRelevanceFactor = enableRelevanceFactor;
    }

    public ComplexSearchQuery getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(ComplexSearchQuery searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<OutputField> getOutputFields() {
        return outputFields;
    }

    public void setOutputFields(List<OutputField> outputFields) {
        this.outputFields = outputFields;
    }

    public int getMaxHits() {
        return maxHits;
    }

    /**
     * Sets the max count (search result limit returned to the caller).
     * @param maxHits
     */
    public void setMaxHits(int maxHits) {
        this.maxHits = maxHits;
    }

    public int getFetchBatchSize() {
        return fetchBatchSize;
    }

    public void setFetchBatchSize(int fetchBatchSize) {
        this.fetchBatchSize = fetchBatchSize;
    }

    public boolean isIgnoreExtraTerms() {
        return ignoreExtraTerms;
    }

    public void setIgnoreExtraTerms(boolean ignoreExtraTerms) {
        this.ignoreExtraTerms = ignoreExtraTerms;
    }

    public boolean isReturnMatchCount() {
        return isReturnMatchCount;
    }

    public void setReturnMatchCount(boolean isReturnMatchCount) {
        this.isReturnMatchCount = isReturnMatchCount;
    }


    /**
     * No range check is made, so 0 or a negative value is stored even though the field is
     * one-based.
     */
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getStartIndex() {
        return this.startIndex;
    }


}
