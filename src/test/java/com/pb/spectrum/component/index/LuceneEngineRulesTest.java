/*
 * Tests LuceneIndexBuilderImpl directly against a temporary folder, mostly once with the platform
 * not clustered and once with it clustered. pool builds the engine pool under the chosen cluster
 * flag. metadata always enables batch commits keyed on id. committed opens a new reader on disk,
 * so assertions count only committed documents and never documents still held by an open writer.
 * Each test removes its engine from the pool at the end.
 */
package com.pb.spectrum.component.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderImpl;
import com.pb.spectrum.component.index.runtime.impl.IndexRuntimeManagerImpl;
import com.pb.spectrum.component.index.search.SearchField;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;
import com.pb.spectrum.component.index.search.configuration.searchtype.ExactMatchSearchQuery;
import com.pb.spectrum.component.index.search.impl.SearcherFactory;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The write rules of both Lucene engines: NRT when the platform is not clustered, non-NRT when it is. */
public class LuceneEngineRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The cluster property is set only while the PlatformInfo is created and handed to the pool.
	 * It is cleared right after, so it does not reach other tests.
	 */
	private static IndexPoolableObjectManager pool(boolean clustered) {
		System.setProperty("spectrum.cluster.enabled", Boolean.toString(clustered));
		IndexPoolableObjectManager pool = new IndexPoolableObjectManager();
		pool.setPlatformInfo(new PlatformInfo());
		System.clearProperty("spectrum.cluster.enabled");
		return pool;
	}

	private IndexMetadata metadata(String name, IndexWriteMode mode, int batchSize) {
		IndexMetadata metadata = new IndexMetadata("LUCENE_4_4_0", name, Arrays.asList(
				new IndexField("id", "id", true, true, IndexFieldType.STRING),
				new IndexField("name", "name", true, true, IndexFieldType.STRING)), "Standard", 1, folder.getRoot().getPath());
		metadata.setIndexWriteMode(mode);
		metadata.setPrimaryKey("id");
		// With batch commits on, every batchSize writes are committed, and any rest is committed
		// at close.
		metadata.setBatchCommit(true);
		metadata.setBatchSize(batchSize);
		return metadata;
	}

	private static Map<String, Object> record(int id) {
		Map<String, Object> record = new HashMap<>();
		record.put("id", Integer.toString(id));
		record.put("name", "name" + id);
		return record;
	}

	private DirectoryReader committed(String name) throws Exception {
		// A new reader is opened on each call and closed by the caller. It sees the index as of
		// its last commit.
		return DirectoryReader.open(FSDirectory.open(new File(folder.getRoot(), name).toPath()));
	}

	private void assertCommitted(int documents, String name) throws Exception {
		assertCommitted(null, documents, name);
	}

	private void assertCommitted(String message, int documents, String name) throws Exception {
		try (DirectoryReader reader = committed(name)) {
			assertEquals(message, documents, reader.numDocs());
		}
	}

	@Test
	public void batchesAreCommittedAtTheBatchSizeAndTheRestAtClose() throws Exception {
		for (boolean clustered : new boolean[] { false, true }) {
			IndexPoolableObjectManager pool = pool(clustered);
			String name = "batches" + clustered;
			IndexBuilder builder = new LuceneIndexBuilderImpl(metadata(name, IndexWriteMode.OVERWRITE, 2), pool, clustered);
			for (int id = 1; id <= 3; id++) {
				builder.addIndex(record(id));
			}
			// The batch size is 2, so the first two adds are committed and the third waits for
			// close.
			assertCommitted(2, name);
			builder.closeIndex();
			assertCommitted(3, name);
			// The pooled engine counts one document with id 2.
			assertEquals("the engine counts a query's matches", 1,
					pool.getIndexEngineInstanceFromPool(name).count(new TermQuery(new Term("id", "2"))));

			// A second builder on the same index updates ids 4 to 6. None of them exists yet, so
			// each one is added.
			IndexMetadata update = metadata(name, IndexWriteMode.UPDATE_OR_APPEND, 2);
			update.setUpdateBlankFields(true);
			builder = new LuceneIndexBuilderImpl(update, pool, clustered);
			for (int id = 4; id <= 6; id++) {
				builder.updateIndex(record(id), true);
			}
			// The three committed documents plus the two updates of the first batch give 5, while
			// id 6 waits for close.
			assertCommitted("updates that replace whole documents are batched too", 5, name);
			builder.closeIndex();
			pool.removeIndexEngineInstanceFromPool(name);
		}
	}

	@Test
	public void rollbackDropsWhatIsNotCommittedAndLaterWritesGoOn() throws Exception {
		for (boolean clustered : new boolean[] { false, true }) {
			IndexPoolableObjectManager pool = pool(clustered);
			String name = "rollback" + clustered;
			IndexBuilder builder = new LuceneIndexBuilderImpl(metadata(name, IndexWriteMode.OVERWRITE, 2), pool, clustered);
			for (int id = 1; id <= 3; id++) {
				builder.addIndex(record(id));
			}
			// Ids 1 and 2 were committed as one batch. The rollback drops only the pending id 3.
			builder.rollbackIndex();
			assertCommitted(2, name);
			// countNames counts which of ids 1 and 2 are found. Both are.
			assertEquals("what was committed is still found", 2, countNames(pool, metadata(name, IndexWriteMode.APPEND, 2)));
			// A new builder after the rollback can still write. Adding id 4 leaves three
			// documents.
			builder = new LuceneIndexBuilderImpl(metadata(name, IndexWriteMode.APPEND, 2), pool, clustered);
			builder.addIndex(record(4));
			builder.closeIndex();
			assertCommitted("clustered " + clustered, 3, name);
			pool.removeIndexEngineInstanceFromPool(name);
		}
	}

	@Test
	public void optimizeMergesTheIndexIntoOneSegment() throws Exception {
		IndexPoolableObjectManager pool = pool(false);
		// With a batch size of 1, each add is its own commit, which leaves the index in more than
		// one segment until it is optimized.
		IndexBuilder builder = new LuceneIndexBuilderImpl(metadata("optimize", IndexWriteMode.OVERWRITE, 1), pool, false);
		for (int id = 1; id <= 3; id++) {
			builder.addIndex(record(id));
		}
		try (DirectoryReader reader = committed("optimize")) {
			assertTrue(reader.leaves().size() > 1);
		}
		builder.optimizeIndex();
		builder.closeIndex();
		try (DirectoryReader reader = committed("optimize")) {
			assertEquals(1, reader.leaves().size());
		}
		pool.removeIndexEngineInstanceFromPool("optimize");
	}

	@Test
	public void deleteRemovesTheIndexAndItsBackup() throws Exception {
		IndexPoolableObjectManager pool = pool(false);
		IndexMetadata metadata = metadata("backedup", IndexWriteMode.OVERWRITE, 10);
		// Setting a backup directory on the metadata makes closing the index also write a copy
		// there.
		File backupDir = folder.newFolder("backup");
		metadata.setIndexBackupDirPath(backupDir.getPath());
		IndexBuilder builder = new LuceneIndexBuilderImpl(metadata, pool, false);
		builder.addIndex(record(1));
		builder.closeIndex();
		String[] backup = new File(backupDir, "backedup").list();
		// A file whose name starts with "segments_" shows that a committed index was copied.
		assertTrue(Arrays.toString(backup), Arrays.stream(backup).anyMatch(file -> file.startsWith("segments_")));

		builder.deleteIndex();
		assertFalse(new File(folder.getRoot(), "backedup").exists());
		assertFalse(new File(backupDir, "backedup").exists());
		pool.removeIndexEngineInstanceFromPool("backedup");
	}

	@Test
	public void clusteredSearchSeesWhatALaterWriteCommittedOnceRefreshed() throws Exception {
		// Only the clustered engine is used here. Its searcher sees a later write once the runtime
		// manager refreshes it.
		IndexPoolableObjectManager pool = pool(true);
		IndexRuntimeManagerImpl runtime = new IndexRuntimeManagerImpl();
		runtime.setIndexPoolableObjectManager(pool);
		IndexMetadata metadata = metadata("clustered", IndexWriteMode.OVERWRITE, 10);
		IndexBuilder builder = new LuceneIndexBuilderImpl(metadata, pool, true);
		builder.addIndex(record(1));
		builder.closeIndex();
		assertEquals(1, countNames(pool, metadata));

		metadata.setIndexWriteMode(IndexWriteMode.APPEND);
		builder = new LuceneIndexBuilderImpl(metadata, pool, true);
		builder.addIndex(record(2));
		builder.closeIndex();
		// Without this refresh, the count below would be expected to stay at 1, since the second
		// write came from a new builder.
		runtime.refreshSearcherManager("clustered");
		assertEquals(2, countNames(pool, metadata));
		pool.removeIndexEngineInstanceFromPool("clustered");
	}

	/**
	 * Each search is an exact match on id that reads input "in", inside an OR group of one. The
	 * candidate counts of the searches for "1" and "2" are summed, so the result is the number of
	 * those two ids that are found, from 0 to 2.
	 */
	private static long countNames(IndexPoolableObjectManager pool, IndexMetadata metadata) throws Exception {
		ExactMatchSearchQuery query = new ExactMatchSearchQuery();
		query.setIndexFieldName("id");
		SearchField input = new SearchField();
		input.setName("in");
		query.setFirstSearchField(input);
		ComplexSearchQuery or = new ComplexSearchQuery();
		or.setOperator("OR");
		or.getSearchQueries().add(query);
		SearchConfiguration configuration = new SearchConfiguration();
		configuration.setSearchQuery(or);
		configuration.setMaxHits(10);
		// A start index below 1 starts at the top hit.
		configuration.setStartIndex(0);
		SearcherFactory factory = new SearcherFactory();
		factory.setIndexPoolableObjectManager(pool);
		long found = 0;
		for (String id : new String[] { "1", "2" }) {
			found += factory.createSearcher(configuration, metadata, new DataMapFactory())
					.search(Collections.singletonMap("in", id)).getCandidateCount();
		}
		return found;
	}
}
