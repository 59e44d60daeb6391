package com.pb.spectrum.component.index.search.impl.es;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;

import java.util.List;
import java.util.Map;

/**
 * Helper to generate scrolling search results for ElasticSearch.
 *
 */
public class ESScrollingSearchResultsIterator implements SearchResultsIterator
{
    private DataMapFactory mapFactory;
    private Map<String, OutputField> outputFieldMap;
    private SearchResults response;
    private SearchResults futureResponse;
    private boolean returnMatchCount;
    private final long totalMatchCount;
    private final long candidateCount;
    private int totalFetchedCount; // Total number of results returned for ElasticSearch
    private int lastFetchedCount; // Number of results returned for last Scroll
    private int totalRecordsRead = 0; // Number of total records iterated by caller
    private int lastFetchedRead = 0; // Number of records read from current result set
    private Client client;
    private List<Map<String, String>> hits;
    
    /**
     * Constructor
     */
    public ESScrollingSearchResultsIterator(Client client, 
                                            DataMapFactory mapFactory,
                                            Map<String, OutputField> outputFieldMap,
                                            SearchResults response,
                                            int maxHits, 
                                            int resultOffset, 
                                            boolean returnMatchCount) 
    {
        this.client = client;
        this.mapFactory = mapFactory;
        this.outputFieldMap = outputFieldMap;
        this.response = response;
        this.returnMatchCount = returnMatchCount;
        
        totalMatchCount = this.response.getTotalHits();
        // Number of rows this iterator yields: the hits after the offset, capped at maxHits and
        // never negative. Example: 250 total, offset 100, maxHits 200 gives min(200, 150) = 150.
        candidateCount = Math.max(Math.min(maxHits, totalMatchCount - resultOffset), 0);

        hits = response.getCandidates();
        // The first page comes with the initial response; later pages arrive through scroll
        // requests.
        lastFetchedCount = totalFetchedCount = hits.size();
        // With no candidate, next() never runs to release the scroll, so it is released here.
        if (candidateCount == 0) {
            client.clearScroll(response.getScrollId());
        }
    }

    /**
     * Get total match count for the search constraint.
     * 
     * @return total match count.
     */
    @Override
    public long getTotalMatchCount() 
    {
        return totalMatchCount;
    }
    
    /**
     * Get total result-set size for the search constraint.
     * 
     * @return total result-set size.
     */
    @Override
    public long getCandidateCount() 
    {
        return candidateCount;
    }


    /**
     * Check if more records exist for iterator.
     * 
     * @return true or false to indicate if there are optimistical possibility of further records.
     */
    @Override
    public boolean hasNext() 
    {
        // Ends on the candidate count, not on hit availability, so the scroll pages must together
        // supply that many hits.
        return (totalRecordsRead < candidateCount);
    }


    /**
     * Get next results record.
     * 
     * @return next results record.
     */
    @Override
    public DataMap next() 
    {
        // Handle invalid state condition for iterator
        if (lastFetchedCount == 0) { return null; }

        // Switching a new result-set as existing one is completely iterated upon.
        if ((lastFetchedRead == lastFetchedCount) && (totalRecordsRead < candidateCount)) 
        {
            // The prefetch below has stored the next page: it runs once within every page, a page of
            // one hit included.
            response = futureResponse;
            
            hits = response.getCandidates();
            lastFetchedCount = hits.size();
            totalFetchedCount += lastFetchedCount;
            lastFetchedRead = 0;
        }
        
        final Map<String, String> searchHit = response.getCandidates().get(lastFetchedRead);
        
        // Advance pointers after fetching relevant result
        ++lastFetchedRead;
        ++totalRecordsRead;

        // The scroll is released as soon as the last candidate is read, before the row is built;
        // no page is fetched after that.
        if (totalRecordsRead == candidateCount )
        {
            client.clearScroll(response.getScrollId());
        }
        // Warm-up future result-set to avoid latency at the boundary of current result-set
        else if (lastFetchedRead == Math.max(1, (int)(lastFetchedCount * 0.9))) 
        {
            futureResponse = client.getScrollData(response.getScrollId());
        }
        
        DataMap map = mapFactory.create();
        outputFieldMap.forEach((key, value) -> map.put(value.getStageField().getName(), searchHit.get(key)));
        // CandidateCount is added to every row as a long, while TotalMatchCount is added as a
        // string and only when requested.
        map.put("CandidateCount", candidateCount);
        if (returnMatchCount) {
            map.put("TotalMatchCount", Long.toString(totalMatchCount));
        }
        return map;
    }
}
