/*
 * Checks that records written by LuceneIndexBuilderImpl can be found by a searcher made from
 * SearcherFactory. The builder and the factory share one engine pool. Two records are written and
 * committed by closeIndex before the search. The exact-match search on name for "turing" must then
 * return a single row, whose stored id appears in the output stage field outId.
 */
package com.pb.spectrum.component.index;

import static org.junit.Assert.assertEquals;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderImpl;
import com.pb.spectrum.component.index.search.SearchField;
import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.Searcher;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.AbstractSimpleSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ExactMatchSearchQuery;
import com.pb.spectrum.component.index.search.impl.SearcherFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneWriteSearchTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsWrittenByTheBuilderAreFoundByTheSearcher() throws Exception {
		IndexMetadata metadata = new IndexMetadata("LUCENE_4_4_0", "pioneers", Arrays.asList(
				new IndexField("id", "id", true, true, IndexFieldType.STRING),
				new IndexField("name", "name", true, true, IndexFieldType.STRING)), "Standard", 2,
				folder.getRoot().getPath());
		// The factory below is given this same pool, so the searcher reaches the index the builder
		// wrote.
		IndexPoolableObjectManager pool = new IndexPoolableObjectManager();
		pool.setPlatformInfo(new PlatformInfo());

		IndexBuilder builder = new LuceneIndexBuilderImpl(metadata, pool, false);
		builder.addIndex(record("1", "Ada Lovelace"));
		builder.addIndex(record("2", "Alan Turing"));
		// Closing commits both records, and it must happen before the search for them to be seen.
		builder.closeIndex();

		SearcherFactory factory = new SearcherFactory();
		factory.setIndexPoolableObjectManager(pool);
		Searcher searcher = factory.createSearcher(nameSearch(), metadata, new DataMapFactory());
		SearchResultsIterator results = searcher.search(Collections.singletonMap("in", "turing"));

		DataMap found = results.next();
		assertEquals("2", found.get("outId"));
		// Exactly one record matches, so the iterator ends after the first row.
		assertEquals(false, results.hasNext());
		pool.removeIndexEngineInstanceFromPool("pioneers");
	}

	private static Map<String, Object> record(String id, String name) {
		Map<String, Object> record = new HashMap<>();
		record.put("id", id);
		record.put("name", name);
		return record;
	}

	/**
	 * The exact match on name reads input "in" and is the only member of an AND group. The single
	 * output field copies the stored id to stage field outId.
	 */
	private static SearchConfiguration nameSearch() {
		AbstractSimpleSearchQuery query = new ExactMatchSearchQuery();
		query.setIndexFieldName("name");
		query.setFirstSearchField(field("in"));
		ComplexSearchQuery and = new ComplexSearchQuery();
		and.setOperator("AND");
		and.getSearchQueries().add(query);
		OutputField output = new OutputField();
		output.setStoredField(field("id"));
		output.setStageField(field("outId"));
		SearchConfiguration configuration = new SearchConfiguration();
		configuration.setSearchQuery(and);
		configuration.setMaxHits(10);
		configuration.getOutputFields().add(output);
		return configuration;
	}

	private static SearchField field(String name) {
		SearchField field = new SearchField();
		field.setName(name);
		return field;
	}
}
