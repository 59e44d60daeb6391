/*
 * Builds a searcher by choosing the implementation from the provider string in the index metadata.
 * It passes each implementation the collaborators it needs: the pool manager for Lucene, the
 * client for Elasticsearch, and the map factory for both. The setters must run before
 * createSearcher, or a null collaborator is passed on.
 */
package com.pb.spectrum.component.index.search.impl;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.search.Searcher;
import com.pb.spectrum.component.index.search.SearcherException;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.impl.es.ESSearcherImpl;
import com.pb.spectrum.component.index.search.impl.lucene.LuceneIndexSearcherImpl;

/**
 * Creates the {@link Searcher} matching the index provider named in the index metadata. Returns null for an unknown
 * provider.
 * 
 */

public class SearcherFactory
{
	private IndexPoolableObjectManager indexPoolableObjectManager;
	private Client client;
	private DataMapFactory mapFactory;

	public void setClient(Client client)
	{
		this.client = client;
	}

	public void setIndexPoolableObjectManager(IndexPoolableObjectManager indexPoolableObjectManager)
	{
		this.indexPoolableObjectManager = indexPoolableObjectManager;
	}

	public Searcher createSearcher(SearchConfiguration searchConfiguration, IndexMetadata indexMetadata, DataMapFactory mapFactory)
			throws SearcherException, IndexerException, IndexMetadataException
	{
		// The map factory is stored in a field, but each call overwrites it. The constructors
		// below receive the parameter directly.
		this.mapFactory = mapFactory;
		Searcher searcher = null;
		// Matching is exact and case-sensitive, and a null provider makes this string switch throw
		// NullPointerException.
		switch (indexMetadata.getIndexProvider())
		{
		case "LUCENE_4_4_0":
			searcher = new LuceneIndexSearcherImpl(searchConfiguration, indexMetadata, indexPoolableObjectManager, mapFactory);
			break;

		case "ELASTIC_SEARCH":
			searcher = new ESSearcherImpl(searchConfiguration, indexMetadata, client, mapFactory);
			break;

		// Any other provider leaves searcher null, so callers must check the result before using
		// it.
		default:
			break;
		}
		return searcher;
	}

}
