/*
 * Runs searches against one index and turns the hits into output records. The constructor resolves
 * the index's analyzer, a query builder and an engine instance from the pool, and keys the
 * configured output fields by stored name. Each search call builds a Lucene query from the input
 * map, runs it with the configured hit limit, start index and match-count setting, and flattens
 * each returned document into a DataMap. A configuration with exactly one top-level
 * SimpleSearchQuery is tracked as simple mode, in which the result list is also kept in a field
 * and two flags are set and cleared within the call. Results return as a list-backed iterator
 * carrying the engine's total match count when it supplies one.
 */
package com.pb.spectrum.component.index.search.impl.lucene;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.lucene.LuceneEngineInstance;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderHelper;
import com.pb.spectrum.component.index.search.ListSearchResultsIterator;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.Searcher;
import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.SimpleSearchQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.Query;

public class LuceneIndexSearcherImpl implements Searcher {
	private static final Log log = LogFactory.getLog(LuceneIndexSearcherImpl.class);
	private LuceneQueryBuilder queryBuilder = null;
	/**
	 * Keyed by stored field name so fillOutputDataMap can find each document field's mapping
	 * directly; if two output fields share a stored name, the later one wins.
	 */
	private Map<String, OutputField> outputFieldMap = new HashMap<>();
	private String indexName = null;
	private Analyzer analyzer = null;
	private int maxHits = 1;
	private int startIndex = 1;
	private IndexEngineInstance instance = null;
	private boolean isReturnMatchCount = false;
	private boolean endSimpleSearch = false;
	private boolean flagForSimpleSearch = false;
	private boolean isSimpleSearch = false;
	private List<DataMap> simpleSearchResults = new ArrayList<>();
	private DataMapFactory mapFactory;


	public LuceneIndexSearcherImpl(SearchConfiguration searchConfiguration, IndexMetadata indexMetaData, IndexPoolableObjectManager indexPoolableObjectManager,
			DataMapFactory mapFactory) throws IndexMetadataException, SearcherException, IndexerException {
		this.indexName = indexMetaData.getIndexName();
		this.maxHits = searchConfiguration.getMaxHits(); 
		this.startIndex = searchConfiguration.getStartIndex();
		this.isReturnMatchCount = searchConfiguration.isReturnMatchCount();
		this.mapFactory = mapFactory;
		// Same test LuceneQueryBuilder.buildQuery uses to pick its default-query path: exactly one
		// top-level query, and it is a SimpleSearchQuery.
		isSimpleSearch = searchConfiguration.getSearchQuery().getSearchQueries().size() == 1  && searchConfiguration.getSearchQuery().getSearchQueries().get(0) instanceof SimpleSearchQuery;
		
		try {
			// get the analyzer for this index
			this.analyzer = LuceneIndexBuilderHelper.createAnalyzer(indexMetaData);
		} catch (IndexerException e) {
			// Analyzer creation failures surface as metadata errors wrapping the original cause.
			throw new IndexMetadataException(e);
		}
		Analyzer fallbackAnalyzer = null;
		
		// create the query builder
		if (!indexMetaData.getAnalyzerName().equalsIgnoreCase("Whitespace")) {
			// A whitespace fallback is built only when the index's own analyzer is not already
			// whitespace; otherwise TermBuilder receives null as its fallback.
			fallbackAnalyzer = LuceneIndexBuilderHelper.createAnalyzer("Whitespace");
		}
		queryBuilder = new LuceneQueryBuilder(searchConfiguration, indexMetaData, new TermBuilder(analyzer, fallbackAnalyzer));

		// This monitor times only the engine lookup or creation below, not analyzer or query
		// builder setup.
		Monitor searcherCreation = MonitorFactory.start("index.search.searcherCreation");

		// get the IndexEngine 
		this.instance = indexPoolableObjectManager.getIndexEngineInstanceFromPool(indexName);
		// On a pool miss an instance is created from the metadata and put in the pool; if that
		// also yields nothing the searcher cannot be constructed.
		if(instance==null){
			if(indexMetaData != null){
				instance = indexPoolableObjectManager.createAndputIndexEngineInstanceInPool(indexMetaData);
			}
			if(instance==null){
				throw new SearcherException("No IndexEngineInstance found in the Pool for index : "+indexName);
			}
		}
		searcherCreation.stop();
		// create a hash map of output fields so that we can quickly flatten the
		// documents
		for (OutputField outputField : searchConfiguration.getOutputFields()) {
			outputFieldMap.put(outputField.getStoredField().getName(), outputField);
		}	
	}

	@Override
	public SearchResultsIterator search(Map inputDataMap) throws SearcherException, IndexerException {
		Monitor luceneSearcherMonitor = MonitorFactory.start("index.search.lucene.search");
		
		// The flag holds whatever the previous call left, and each call clears it before
		// returning.
		Query searchQuery = queryBuilder.buildQuery(inputDataMap,flagForSimpleSearch);
		
		List<DataMap> outputDataMapList = new ArrayList<>();
		List<Document> documents = null;
		long startTime = System.currentTimeMillis();
		if (null != searchQuery) {
			// A null query skips this block, so documents stays null and the call returns an empty
			// iterator with a total match count of 0.
			documents = instance.search(searchQuery, null, maxHits, isReturnMatchCount, startIndex);
			if (documents.size() > 0) {
				// we found some documents, so create the maps
				for (Document document : documents) {
						// CandidateCount is the size of the returned page, so with 3 documents
						// each of the 3 maps gets CandidateCount 3.
						outputDataMapList.add(fillOutputDataMap(document, documents.size()));
						// The stored reference is the same list being filled, so it ends up
						// holding every map added in this call.
						if(isSimpleSearch)
							setData(outputDataMapList);
				}
			}
			// When simple mode is on, the result list is stored in simpleSearchResults once per call
			// and both flags are set, then cleared again below before the call returns.
			if(isSimpleSearch && !endSimpleSearch){
				setData(outputDataMapList);
				flagForSimpleSearch = true;
				endSimpleSearch = true;
			}
			if(log.isDebugEnabled()) {
				log.debug("searchQuery :" + searchQuery.toString());
				log.debug("Query exeution time (in seconds) :" + ((System.currentTimeMillis() - startTime)/1000.0));
			}
		}
		//Setting To false, for next run for new input given.
		endSimpleSearch = false;
		luceneSearcherMonitor.stop();
		flagForSimpleSearch = false;
		long totalMatchCount = 0;
		// Only the engine's LuceneOutputList carries a total; any other list type, or a null list,
		// leaves the count at 0.
		if(documents instanceof LuceneEngineInstance.LuceneOutputList) {
			totalMatchCount = ((LuceneEngineInstance.LuceneOutputList)documents).getTotalMatchCount();
		}
		return  new ListSearchResultsIterator(outputDataMapList, outputDataMapList.size(),totalMatchCount);
	}

	private void setData(List<DataMap> outputDataMapList){
		// Stores the reference, so later changes to the list are visible through
		// simpleSearchResults.
		simpleSearchResults = outputDataMapList;
	}

	private List<DataMap> getData(){
		return simpleSearchResults;
	}

	/**
	 * The value goes under the stage field name: strings via stringValue, the four numeric types
	 * via numericValue; a stored field of any other type adds nothing to the output.
	 */
	private void populateOutputDataMapWithType(OutputField outputField,Map outputMap,IndexableField fieldable){
		switch (outputField.getStoredField().getType()) {
		case STRING:
			outputMap.put(outputField.getStageField().getName(), fieldable.stringValue());
			break;
		case INTEGER:
		case LONG:
		case FLOAT:
		case DOUBLE:
			outputMap.put(outputField.getStageField().getName(), fieldable.numericValue());
			break;
		default:
			break;
		}
	}

	private DataMap fillOutputDataMap(Document document, int candidateCount) {
		// create an output map
		DataMap outputMap = mapFactory.create();

		// get all the fields in the document
		List<IndexableField> fieldables = document.getFields();

		// run through each field and add it to the output map
		for (IndexableField fieldable : fieldables) {
			// Document fields with no configured output mapping are left out of the record.
			if (outputFieldMap.containsKey(fieldable.name())) {
				OutputField outputField = outputFieldMap.get(fieldable.name());
				populateOutputDataMapWithType(outputField,outputMap,fieldable);
			}
		}
		outputMap.put("CandidateCount", candidateCount);
		if (isReturnMatchCount) {
			// if match count is required then create the totalMacthCount
			outputMap.put("TotalMatchCount", document.get("TotalMatchCount"));
		}
		if (log.isTraceEnabled()) {
			log.trace(" Matched Doc is : " + document.toString());
		}
		return outputMap;
	}
}
