/*
 * String labels for search types and boolean conditions, the two wildcard characters, and numeric
 * defaults for paging and batch size.
 */
package com.pb.spectrum.component.index.search.configuration;

public class SearchConstants {
    public static final String WILD_CARD = "wildcard";
    public static final String MULTIPLE_WILD_CARD = "Pattern";
    public static final String FUZZY = "Fuzzy";
    public static final String PROXIMITY = "Proximity";
    public static final String RANGE = "Range";
    /**
     * The default search type uses the same label as a contains search, "Contains".
     */
    public static final String DEFAULT_SEARCH = "Contains";
    public static final String SIMPLE_SEARCH = "Simple";
    public static final String STARTS_WITH = "Starts With";
    public static final String CONTAINS_ANY = "Contains Any";
    public static final String CONTAINS_ALL = "Contains All";
    public static final String CONTAINS_NONE = "Contains None";
    public static final String NUMERIC = "Numeric";
    public static final String CONDITION_AND = "AND";
    public static final String CONDITION_OR = "OR";
    public static final String CONDITION_NOT = "NOT";
    /**
     * Boxed Character constants, so comparisons with primitive chars unbox them.
     */
    public static final Character WILDCARD_ANY = '*';
    public static final Character WILDCARD_SINGLE_CHAR = '?';
    /**
     * One-based to match SearchConfiguration.startIndex, whose default is this value.
     */
    public static final int DEFAULT_START_INDEX = 1;
    public static final int DEFAULT_MAX_RESULTS = 10;
    public static final int DEFAULT_FETCH_BATCH_SIZE = 10000;
}
