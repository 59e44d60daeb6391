/*
 * Runs index searches against an Elasticsearch cluster. The constructor copies paging and count
 * settings from the search configuration, builds an ESQueryBuilder backed by a TermBuilder, and
 * gets a SearchClient with the output fields keyed by stored field name. Each search call turns
 * the input data map into a Search through the query builder and hands it to the client with those
 * settings. When the configuration holds a single SimpleSearchQuery and the first run yields no
 * candidates, the search runs once more with the flag that makes the simple query string use "or"
 * instead of "and".
 */
package com.pb.spectrum.component.index.search.impl.es;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.es.SearchClient;
import com.pb.spectrum.component.index.es.SearchClientFactory;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderHelper;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.Searcher;
import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.SimpleSearchQuery;
import com.pb.spectrum.component.index.search.impl.lucene.TermBuilder;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;

/**
 * Implementation of Elasticsearch index search. This is used to fetch data
 * from an ElasticSearch cluster for search. ESSearcherImpl is used to communicate with
 * ElasticSearch and return matching results.
 *
 */
public class ESSearcherImpl implements Searcher 
{
    private static final Log log = LogFactory.getLog(ESSearcherImpl.class);

    private final int fetchBatchSize;
    private ESQueryBuilder queryBuilder = null;
    private int maxHits=1;
    private int startIndex=1;
    private boolean isReturnMatchCount=false;
    private SearchClient instance;
    /**
     * Passed to ESQueryBuilder.buildQuery as flagForDefault: false gives the simple query string
     * the "and" operator, true gives "or". It is true only during the retry in search.
     */
    private boolean esFlagForSimpleSearch = false;
    /**
     * Same first test that ESQueryBuilder.buildQuery applies before building a simple query
     * string; search retries only when this holds.
     */
    private boolean isESSimpleQuery = false;

    /**
     * Constructor
     */
    public ESSearcherImpl(SearchConfiguration searchConfiguration, IndexMetadata indexMetaData, Client client, DataMapFactory mapFactory) throws IndexMetadataException 
    {
        this.maxHits = searchConfiguration.getMaxHits();
        this.fetchBatchSize = searchConfiguration.getFetchBatchSize();
        this.startIndex = searchConfiguration.getStartIndex();
        this.isReturnMatchCount = searchConfiguration.isReturnMatchCount();
        this.isESSimpleQuery = (searchConfiguration.getSearchQuery().getSearchQueries().size() == 1 && searchConfiguration.getSearchQuery().getSearchQueries().get(0) instanceof SimpleSearchQuery);
        queryBuilder = createQueryBuilder(searchConfiguration, indexMetaData);
        // Stored field names are the keys, so the client can map each hit's values to stage
        // fields; two output fields with the same stored name make Collectors.toMap throw
        // IllegalStateException.
        Map<String, OutputField> outputFieldMap = searchConfiguration.getOutputFields()
                .stream()
                .collect(
                    Collectors.toMap(field -> field.getStoredField().getName(), field -> field));
        instance = SearchClientFactory.createSearchClient(searchConfiguration, indexMetaData, client, mapFactory, outputFieldMap);
    }

    /**
     * Create Elastic search specific QueryBuilder.
     * 
     * @param searchConfiguration - Configuration data.
     * @param indexMetaData - Index metadata instance.
     * @return ESQuery Builder instance for searches
     * @throws IndexMetadataException
     */
    private ESQueryBuilder createQueryBuilder(SearchConfiguration searchConfiguration, IndexMetadata indexMetaData) throws IndexMetadataException 
    {
        Analyzer analyzer;
		try {
			analyzer = LuceneIndexBuilderHelper.createAnalyzer(indexMetaData);
		} catch (IndexerException e) {
			throw new IndexMetadataException(e);
		}
        // The Whitespace fallback is added only when the index uses another analyzer. For example,
        // a "Standard" index gets Whitespace as its fallback, while a "whitespace" index (case is
        // ignored) gets null.
        Analyzer fallbackAnalyzer = null;
        if (!indexMetaData.getAnalyzerName().equalsIgnoreCase("Whitespace")) {
            fallbackAnalyzer = LuceneIndexBuilderHelper.createAnalyzer("Whitespace");
        }
        return new ESQueryBuilder(searchConfiguration, new TermBuilder(analyzer, fallbackAnalyzer), indexMetaData);
    }

    /**
     * Perform ElasticSearch search for given Input map and return search result.
     * 
     * @param dataMap - Input criteria.
     * @return SearchResultsIterator instance.
     * @throws SearcherException
     * @throws IndexerException
     */
    private SearchResultsIterator performSearch(Map dataMap) throws SearcherException, IndexerException 
    {
        Search searchQuery = queryBuilder.buildQuery(dataMap, esFlagForSimpleSearch);
        // The flag read here sets the simple query operator, so it must be set before
        // performSearch is called.
        return instance.search(searchQuery, maxHits, startIndex, fetchBatchSize, isReturnMatchCount);
    }


    /**
     * Public entry to perform ElasticSearch search for given Input map and return search result.
     * 
     * @param suspect - Input criteria.
     * @return SearchResultsIterator instance.
     * @throws SearcherException
     * @throws IndexerException
     */
    @Override
    public SearchResultsIterator search(Map suspect) throws SearcherException, IndexerException 
    {
        SearchResultsIterator results = performSearch(suspect);
        // Non-simple configurations never retry, and the flag is reset so the next call uses
        // "and".
        if (!isESSimpleQuery) 
        {
            esFlagForSimpleSearch = false;
            return results;
        } 
        else 
        {
            if (results.getCandidateCount() > 0) 
            {
                return results;
            }
            // A simple query that matched nothing with "and" (every term required) is rerun with
            // "or", so a record matching any one term counts. The flag is cleared afterwards so
            // the next input starts with "and" again.
            esFlagForSimpleSearch = true;
            results = performSearch(suspect);
            esFlagForSimpleSearch = false;
        }
        return results;
    }
}
