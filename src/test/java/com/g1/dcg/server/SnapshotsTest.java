/*
 * Exercises the snapshot endpoints of the running server over HTTP through Host.http, whose answer
 * holds the status code first and the body second. One test writes an index, registers a
 * repository, creates and lists a snapshot, adds a record, restores the snapshot, and waits for
 * the restore to finish. It then checks that the count is back to two and deletes the snapshot.
 * The other test checks the errors for a Lucene index and for an unknown index.
 */
package com.g1.dcg.server;

import static com.g1.dcg.server.Host.config;
import static com.g1.dcg.server.Host.http;
import static com.g1.dcg.server.Host.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Elasticsearch snapshots over REST, against the real server and its path.repo. */
public class SnapshotsTest {
	private static final String[] FIELDS = { "id:STRING", "name:STRING" };

	/**
	 * The status code and the body are joined with a space, so a success with an empty body reads
	 * "200 ".
	 */
	private static String repository(String path, boolean overwrite) throws Exception {
		String[] answer = http("POST", "/searchindex/snapshot/repository",
				"{\"repositoryPath\":\"" + path + "\",\"overwrite\":" + overwrite + "}");
		return answer[0] + " " + answer[1];
	}

	@Test
	public void snapshotsAreCreatedListedRestoredAndDeleted() throws Exception {
		write(config("archived", "OVERWRITE", "id", FIELDS), "\"id\"|\"name\"", "\"1\"|\"Ada\"", "\"2\"|\"Alan\"");
		File pathRepo = new File("/tmp/searchindex/snapshots");
		// The repository must lie under the configured path.repo, so a new subdirectory is created
		// there on each run.
		File location = Files.createTempDirectory(pathRepo.toPath(), "repository").toFile();

		assertEquals("500 Repository path /tmp does match with the path defined in elastic settings", repository("/tmp", true));
		assertEquals("500 Repository path " + location + "/missing does not exist", repository(location + "/missing", true));
		assertEquals("200 ", repository(location.getPath(), true));
		assertEquals("500 Repository already exists. Use the overwrite flag to change repository path.",
				repository(location.getPath(), false));

		assertEquals("200", http("POST", "/searchindex/archived/snapshot/first", "{}")[0]);
		assertEquals("500 Snapshot with name [first] already exists",
				String.join(" ", http("POST", "/searchindex/archived/snapshot/first", "{}")));
		String list = http("GET", "/searchindex/snapshot/", null)[1];
		assertTrue(list, list.contains("\"snapshotName\":\"first\"") && list.contains("\"indices\":\"archived\"")
				&& list.contains("\"state\":\"SUCCESS\"") && list.contains("\"successfulShards\":1"));

		// Grace is added after the snapshot was taken. Restoring must drop her again and bring the
		// count back to 2.
		write(config("archived", "APPEND", "id", FIELDS), "\"id\"|\"name\"", "\"3\"|\"Grace\"");
		assertEquals("200", http("POST", "/searchindex/archived/snapshot/first/restore", "{}")[0]);
		String status = "";
		// The restore is polled up to 100 times, 100 ms apart, which is about ten seconds, until
		// the status reports DONE.
		for (int wait = 0; wait < 100 && !status.contains("\"restoreStatus\":\"DONE\""); wait++) {
			Thread.sleep(100);
			status = http("GET", "/searchindex/snapshot/restore/", null)[1];
		}
		assertTrue(status, status.contains("\"indexName\":\"archived\"") && status.contains("\"state\":\"Done\""));
		// The test waits, up to 10 s, for the restored index to reach at least yellow health
		// before its record count is read.
		http("GET", ElasticsearchJobsTest.ES + "/_cluster/health/archived?wait_for_status=yellow&timeout=10s", null);
		assertTrue(http("GET", "/searchindex/", null)[1].contains("{\"indexName\":\"archived\",\"indexType\":\"CLUSTERED\",\"recordCount\":2"));

		assertEquals("200", http("DELETE", "/searchindex/archived/snapshot/first", null)[0]);
		assertEquals("500 Snapshot [first] does not exist.",
				String.join(" ", http("DELETE", "/searchindex/archived/snapshot/first", null)));
		assertTrue(!http("GET", "/searchindex/snapshot/", null)[1].contains("\"first\""));
	}

	@Test
	public void aLuceneIndexHasNoSnapshots() throws Exception {
		Host.luceneMetadata("legacy", FIELDS);
		assertEquals("500 Cannot create snapshots for LEGACY index [legacy]. Please re-index with Elasticsearch.",
				String.join(" ", http("POST", "/searchindex/legacy/snapshot/any", "{}")));
		assertEquals("500 Index [missing] does not exist.", String.join(" ", http("POST", "/searchindex/missing/snapshot/any", "{}")));
	}
}
