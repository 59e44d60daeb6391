package com.pb.spectrum.component.index.search;

/**
 * Names of the search result count fields.
 *
 */
public interface IndexSearchConstants {

    /**
     * Field names under which result counts are reported.
     */
    static final String CANDIDATE_COUNT_FIELD = "CandidateCount";
    static final String TOTAL_MATCH_COUNT_FIELD = "TotalMatchCount";

}
