/*
 * Drives write and search jobs, REST calls and direct builder and client calls against a running
 * Elasticsearch server through the shared host, then checks mappings, hits and counts. Before each
 * test the index scientists is rewritten in OVERWRITE mode with the four people of
 * Host.writePeople, so a test that appends, updates or deletes does not affect the next. Most
 * search checks go through find, which gives the ids in hit order followed by the last output line
 * with CandidateCount and TotalMatchCount. Where hit order is not part of the check, sorted is
 * applied first. Tests that change static retry settings or the index metadata put them back
 * before they end.
 */
package com.g1.dcg.server;

import static com.g1.dcg.server.Host.FIELDS;
import static com.g1.dcg.server.Host.HEADER;
import static com.g1.dcg.server.Host.config;
import static com.g1.dcg.server.Host.query;
import static com.g1.dcg.server.Host.sorted;
import static com.g1.dcg.server.Host.http;
import static com.g1.dcg.server.Host.search;
import static com.g1.dcg.server.Host.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.IndexBuilder;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.IndexWriteMode;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.configuration.impl.IndexConfigurationManagerImpl;
import com.pb.spectrum.component.index.es.IndexCommitException;
import com.pb.spectrum.component.index.es.builder.ESIndexBuilderImpl;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.persistence.index.search.BoolQueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Query;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;
import com.pb.spectrum.component.index.search.impl.es.FilteredContextBuilderType;
import java.io.File;
import java.util.Collections;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Test;

/** Elasticsearch indexes written, searched and exported through the host, against the real server. */
public class ElasticsearchJobsTest {
	/**
	 * Base of the server's own REST API. Host.http treats any path starting with http as a full
	 * URL, so calls built on this go straight to the server rather than to the host, to read
	 * mappings and counts.
	 */
	static final String ES = "http://127.0.0.1:9201";

	/**
	 * OVERWRITE rewrites scientists with ids 1 to 4 before every test, whatever earlier tests
	 * appended, updated or deleted.
	 */
	@Before
	public void elasticsearchIndexOfFour() throws Exception {
		Host.writePeople("scientists");
	}

	/**
	 * Searches scientists from row 1 for up to 10 hits. The queries XML is placed inside the AND
	 * group that Host.search wraps around it.
	 */
	private static String find(String queries, String input) throws Exception {
		return Host.findIn("scientists", queries, input);
	}

	@Test
	public void overwriteCreatesTheIndexWithItsMapping() throws Exception {
		// Host.config makes each of these fields analyzed and stored; the replaces below change
		// code and hidden.
		String[] fields = { "id:STRING", "code:STRING", "hidden:STRING", "score:DOUBLE" };
		// The first replace gives code the Keyword field analyzer. The second matches the flags of
		// the STRING field written just before score, which is hidden, and turns analyzed and
		// stored off. Both depend on the exact element order config writes. If the text does not
		// match, replace leaves the XML unchanged and the mapping checks fail.
		String config = config("mapped", "OVERWRITE", "id", fields)
				.replace("<name>code</name><indexFieldName>code</indexFieldName><analyzed>true</analyzed><stored>true</stored>"
						+ "<type>STRING</type>", "<name>code</name><indexFieldName>code</indexFieldName><analyzed>true</analyzed>"
						+ "<stored>true</stored><type>STRING</type><fieldanalyzer>Keyword</fieldanalyzer>")
				.replace("<analyzed>true</analyzed><stored>true</stored><type>STRING</type></indexFields><indexFields><name>score",
						"<analyzed>false</analyzed><stored>false</stored><type>STRING</type></indexFields><indexFields><name>score");
		write(config, "\"id\"|\"code\"|\"hidden\"|\"score\"", "\"1\"|\"AB-1\"|\"x\"|\"1.5\"");
		String mapping = http("GET", ES + "/mapped/_mapping", null)[1];
		// Keyword becomes a keyword type, the default Standard analyzer gives text with standard,
		// and DOUBLE gives double. The field that is neither analyzed nor stored gets no mapping
		// entry.
		assertTrue(mapping, mapping.contains("\"code\":{\"type\":\"keyword\"}"));
		assertTrue(mapping, mapping.contains("\"id\":{\"type\":\"text\",\"analyzer\":\"standard\"}"));
		assertTrue(mapping, mapping.contains("\"score\":{\"type\":\"double\"}"));
		assertTrue(mapping, !mapping.contains("\"hidden\""));
	}

	@Test
	public void writeModesAddUpdateAndRemoveByKey() throws Exception {
		// An exact match on name, with its input read from q, reused across the write modes below.
		String byName = query("exactMatchSearchQuery", "name", "");
		// APPEND adds id 5 beside the four people without touching them.
		write(config("scientists", "APPEND", "id", FIELDS), HEADER, "\"5\"|\"Edsger Dijkstra\"|\"Nuenen\"|\"72\"");
		assertEquals("[5] CandidateCount=1 TotalMatchCount=1", find(byName, "q=dijkstra"));

		// UPDATE_OR_APPEND with key id updates row 2, giving it a new name and a blank city and
		// age. Row 6 has no match, so it is appended.
		write(config("scientists", "UPDATE_OR_APPEND", "id", FIELDS), HEADER, "\"2\"|\"Alan M Turing\"||",
				"\"6\"|\"Barbara Liskov\"|\"Boston\"|\"30\"");
		String byCity = query("exactMatchSearchQuery", "city", "");
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1", find(byName, "q=\"alan m\""));
		// Without updateBlankFields, a blank field in the row keeps the stored value, so Wilmslow
		// is still found for id 2.
		assertEquals("the blank city is kept", "[2] CandidateCount=1 TotalMatchCount=1", find(byCity, "q=wilmslow"));
		assertEquals("[6] CandidateCount=1 TotalMatchCount=1", find(byName, "q=liskov"));

		// updateBlankFields is inserted right after indexWriteMode. With it, the blank city of row
		// 2 replaces Wilmslow, so the city search then finds nothing.
		write(config("scientists", "UPDATE_OR_APPEND", "id", FIELDS).replace("</indexWriteMode>",
				"</indexWriteMode><updateBlankFields>true</updateBlankFields>"), HEADER, "\"2\"|\"Alan Turing\"||");
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1", find(byName, "q=turing"));
		assertEquals("blank fields are written as blank", "[] CandidateCount=0 TotalMatchCount=0", find(byCity, "q=wilmslow"));

		// DELETE removes by key. Id 1 goes. Id 99 matches nothing, yet the job does not fail and
		// still reports 2 records written.
		assertEquals("a missing key is only logged", "Wrote 2 records to scientists\n",
				write(config("scientists", "DELETE", "id", FIELDS), HEADER, "\"1\"|||", "\"99\"|||"));
		// With id 1 (Ada Lovelace) removed, ada finds only Ada King.
		assertEquals("[4] CandidateCount=1 TotalMatchCount=1", find(byName, "q=ada"));
	}

	/**
	 * Builds a configuration in code rather than XML: id as the STRING key and age as INTEGER,
	 * both analyzed and stored, in OVERWRITE mode. The batch size sets how many added records the
	 * builder holds before it sends them.
	 */
	private static IndexBuilderConfiguration directConfig(String index, int batchSize) {
		IndexBuilderConfiguration config = new IndexBuilderConfiguration(index, new ArrayList<>(Arrays.asList(
				new IndexField("id", "id", true, true, IndexFieldType.STRING),
				new IndexField("age", "age", true, true, IndexFieldType.INTEGER))), "Standard", 1, "", IndexWriteMode.OVERWRITE, "id");
		config.setBatchSize(batchSize);
		return config;
	}

	/**
	 * Age is put in as a string, so a value that is not a number can reach the INTEGER mapping.
	 */
	private static Map<String, Object> record(String id, String age) {
		Map<String, Object> record = new HashMap<>();
		record.put("id", id);
		record.put("age", age);
		return record;
	}

	@Test
	public void recordsAreSentInBatchesAndTheRestAtClose() throws Exception {
		// The host's client bean both feeds the builder and counts documents directly on the
		// server.
		Client client = Host.get().bean("client", Client.class);
		IndexBuilder builder = new ESIndexBuilderImpl(directConfig("batched", 2), client);
		for (int id = 1; id <= 3; id++) {
			builder.addIndex(record(Integer.toString(id), "1"));
		}
		// With batch size 2, the first two records have been sent and the third is still held.
		// closeIndex sends the rest, which makes 3.
		assertEquals(2, client.getIndexDocCount("batched"));
		builder.closeIndex();
		assertEquals(3, client.getIndexDocCount("batched"));

		IndexBuilderConfiguration append = directConfig("batched", 1);
		append.setIndexWriteMode(IndexWriteMode.APPEND);
		try {
			// A builder in APPEND mode must throw from removeIndex. The count staying at 3 shows
			// it removed nothing.
			new ESIndexBuilderImpl(append, client).removeIndex(record("1", "1"));
			fail("only a DELETE builder removes");
		} catch (IndexerException e) {
			assertEquals("Illegal configuration for delete mode : APPEND", e.getMessage());
		}
		assertEquals(3, client.getIndexDocCount("batched"));
	}

	@Test
	public void aFailedRecordIsReportedInTheCommitException() throws Exception {
		// The retry settings are static fields shared by every builder. They are saved, lowered to
		// one retry with a short interval so the failure comes quickly, and restored in finally
		// even when an assertion fails.
		int retries = IndexConfigurationManagerImpl.maxESExceptionRetryCount;
		int interval = IndexConfigurationManagerImpl.maxESExceptionRetryInterval;
		IndexConfigurationManagerImpl.maxESExceptionRetryCount = 1;
		IndexConfigurationManagerImpl.maxESExceptionRetryInterval = 10;
		try {
			IndexBuilder builder = new ESIndexBuilderImpl(directConfig("failing", 10), Host.get().bean("client", Client.class));
			builder.addIndex(record("1", "12"));
			// Twelve cannot be parsed into the INTEGER age. Both records fit in one batch of 10,
			// so the error only surfaces at closeIndex.
			builder.addIndex(record("2", "twelve"));
			builder.closeIndex();
			fail("the record with a text age fails");
		} catch (IndexCommitException e) {
			// Only the bad record is reported, with its record map as given and the server's error
			// message.
			assertEquals(1, e.getErrorDetails().size());
			assertEquals("twelve", e.getErrorDetails().get(0).getRecord().get("age"));
			assertTrue(e.getErrorDetails().get(0).getMessage(), e.getErrorDetails().get(0).getMessage().startsWith("mapper_parsing_exception"));
		} finally {
			IndexConfigurationManagerImpl.maxESExceptionRetryCount = retries;
			IndexConfigurationManagerImpl.maxESExceptionRetryInterval = interval;
		}
	}

	@Test
	public void dottedFieldNamesAreWrittenSearchedReturnedAndExportedAsThemselves() throws Exception {
		String[] fields = { "id:STRING", "home.city:STRING" };
		// The OVERWRITE job writes two rows with a dotted field name, then an APPEND job adds a
		// third.
		write(config("dotted", "OVERWRITE", "id", fields), "\"id\"|\"home.city\"", "\"1\"|\"London\"", "\"2\"|\"Paris\"");
		write(config("dotted", "APPEND", "id", fields), "\"id\"|\"home.city\"", "\"3\"|\"Paris\"");
		// The generated search config outputs id and name. The replace swaps the name output for
		// home.city, so the hits show the dotted field.
		String searchConfig = search("dotted", 1, 10, "", query("exactMatchSearchQuery", "home.city", ""))
				.replace("<name>name</name></storedField><stageField><name>name</name>",
						"<name>home.city</name></storedField><stageField><name>home.city</name>");
		// The job is run directly instead of through find, because find keeps only the ids and
		// this check needs the home.city value.
		String found = Host.get().run("search " + Host.file(".xml", searchConfig) + " q=paris");
		assertTrue(found, found.contains("home.city=Paris") && found.endsWith("CandidateCount=2 TotalMatchCount=2\n"));

		File exportDir = Files.createTempDirectory("export").toFile();
		// The export call only answers with a code; the zip appears later in the directory.
		assertEquals("{\"exportCode\" : 1}", http("POST", "/searchindex/export",
				"{\"indexName\":\"dotted\",\"exportLocation\":\"" + exportDir + "\"}")[1]);
		// Polls up to 100 times, 100 ms apart, until a file appears. The extra half second gives
		// the export time to finish the zip before it is read.
		for (int wait = 0; wait < 100 && exportDir.list().length == 0; wait++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(exportDir.listFiles()[0]))) {
			zip.getNextEntry();
			// The \A delimiter makes Scanner return the whole first entry. The lines are sorted
			// because row order is not checked; the header sorts last, since a letter follows the
			// opening quote where the rows have digits.
			String[] lines = new java.util.Scanner(zip, "UTF-8").useDelimiter("\\A").next().split("\n");
			Arrays.sort(lines);
			assertEquals("[\"1\"|\"London\", \"2\"|\"Paris\", \"3\"|\"Paris\", \"id\"|\"home.city\"]", Arrays.toString(lines));
		}
	}

	@Test
	public void eachSearchTypeFindsItsRecords() throws Exception {
		// First the checks that both engines share, then two that only run here. The range 37 to
		// 41 includes both ends, so ages 37 and 41 give ids 4 and 2.
		Host.findsEachSharedSearchType("scientists");
		assertEquals("[2, 4] CandidateCount=2 TotalMatchCount=2", sorted(find(query("rangeSearchQuery", "age",
				"<toField><name>to</name></toField>"), "q=37 to=41")));
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1", find(query("exactMatchSearchQuery", "name", ""), "q=turing"));
	}

	@Test
	public void numericWithBlankFindsRecordsWithoutTheField() throws Exception {
		// Row 7 leaves age empty.
		write(config("scientists", "APPEND", "id", FIELDS), HEADER, "\"7\"|\"No Age\"|\"Nowhere\"|");
		// With ignoreBlanks false, an empty q searches for records that lack the field, so only id
		// 7 matches.
		assertEquals("[7] CandidateCount=1 TotalMatchCount=1", find(query("numericSearchQuery", "age",
				"<ignoreBlanks>false</ignoreBlanks>"), "q="));
	}

	@Test
	public void simpleSearchUsesAndThenWidensToOr() throws Exception {
		// A simple query over name and city, with its input in q.
		String simple = "<simpleSearchQuery><indexFieldName>q</indexFieldName><indexedFields>name</indexedFields>"
				+ "<indexedFields>city</indexedFields></simpleSearchQuery>";
		// All three words appear in record 1 across its name and city, so the AND form finds it
		// alone.
		assertEquals("[1] CandidateCount=1 TotalMatchCount=1", find(simple, "q=\"ada london lovelace\""));
		// No record holds both lovelace and york, so the search widens to OR and finds 1
		// (Lovelace) and 3 (New York).
		assertEquals("[1, 3] CandidateCount=2 TotalMatchCount=2", sorted(find(simple, "q=\"lovelace york\"")));
	}

	@Test
	public void groupsCombineWithAndOrNot() throws Exception {
		// An OR group of two exact city queries; the second reads its input from c instead of q.
		String orCities = "<complexSearchQuery><operator>OR</operator><searchQueries>" + query("exactMatchSearchQuery", "city", "")
				+ query("exactMatchSearchQuery", "city", "").replace("<name>q</name>", "<name>c</name>")
				+ "</searchQueries></complexSearchQuery>";
		// The replace renames only the group's first input to n, because it runs on orCities
		// alone; the name query keeps q. The result is name alan AND (city london OR city
		// wilmslow), which matches only Alan Turing in Wilmslow, id 2.
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1",
				find(query("exactMatchSearchQuery", "name", "") + orCities.replace("<name>q</name>", "<name>n</name>"),
						"q=alan n=london c=wilmslow"));
		// A NOT group of city london excludes ids 1 and 4 and leaves 2 and 3.
		assertEquals("[2, 3] CandidateCount=2 TotalMatchCount=2", sorted(find("<complexSearchQuery><operator>NOT</operator>"
				+ "<searchQueries>" + query("exactMatchSearchQuery", "city", "") + "</searchQueries></complexSearchQuery>", "q=london")));
	}

	@Test
	public void sortsAscendingAndDescending() throws Exception {
		// A range from q to to. With 0 to 99 every age matches, so only the sort decides the
		// order.
		String all = query("rangeSearchQuery", "age", "<toField><name>to</name></toField>");
		// Ages 36, 37, 41 and 85 give ids 1, 4, 2, 3 ascending; DESC reverses them.
		assertEquals("[1, 4, 2, 3] CandidateCount=4 TotalMatchCount=4",
				Host.find(search("scientists", 1, 10, "<sortBy>age</sortBy><isSort>true</isSort>", all), "q=0 to=99"));
		assertEquals("[3, 2, 4, 1] CandidateCount=4 TotalMatchCount=4", Host.find(search("scientists", 1, 10,
				"<sortBy>age</sortBy><isSort>true</isSort><orderBy>DESC</orderBy>", all), "q=0 to=99"));
	}

	@Test
	public void pagesScrollPastOneFetchBatch() throws Exception {
		String all = query("rangeSearchQuery", "age", "<toField><name>to</name></toField>");
		// fetchBatchSize 2 makes the search fetch hits two at a time, so any list longer than two
		// crosses into a second batch.
		String sortedByAge = "<fetchBatchSize>2</fetchBatchSize><sortBy>age</sortBy><isSort>true</isSort>";
		assertEquals("[1, 4, 2, 3] CandidateCount=4 TotalMatchCount=4",
				Host.find(search("scientists", 1, 10, sortedByAge, all), "q=0 to=99"));
		// startIndex 2 skips the first sorted hit. CandidateCount counts the rows returned, while
		// TotalMatchCount stays at all 4 matches.
		assertEquals("[4, 2, 3] CandidateCount=3 TotalMatchCount=4",
				Host.find(search("scientists", 2, 10, sortedByAge, all), "q=0 to=99"));
		assertEquals("one call below the batch size", "[4] CandidateCount=1 TotalMatchCount=4",
				Host.find(search("scientists", 2, 1, sortedByAge, all), "q=0 to=99"));
		// Start 1 with at most 3 hits stops on the first hit of the second batch.
		assertEquals("the last row where the next page is fetched", "[1, 4, 2] CandidateCount=3 TotalMatchCount=4",
				Host.find(search("scientists", 1, 3, sortedByAge, all), "q=0 to=99"));
		assertEquals("pages of one hit", "[1, 4, 2] CandidateCount=3 TotalMatchCount=4",
				Host.find(search("scientists", 1, 3, sortedByAge.replace(">2<", ">1<"), all), "q=0 to=99"));
	}

	@Test
	public void deleteRemovesTheIndexWhateverTheCaseOfItsName() throws Exception {
		// The index name has capitals, but the server holds it in lower case, so the direct checks
		// use mixed.
		write(config("Mixed", "OVERWRITE", "id", FIELDS), HEADER, "\"1\"|\"Ada\"|\"London\"|\"36\"");
		assertEquals("200", http("GET", ES + "/mixed/_count", null)[0]);
		// The host's REST delete takes the name as written and answers code 0. The server then
		// answers 404 for the lower-case index.
		assertEquals("{\"responseCode\" : 0}", http("DELETE", "/searchindex/Mixed", null)[1]);
		assertEquals("404", http("GET", ES + "/mixed/_count", null)[0]);
	}

	@Test
	public void filteredQueriesFindTheSameRecords() throws Exception {
		Client client = Host.get().bean("client", Client.class);
		// A term query for ada on name, written as a map of field to a map holding the value.
		Query ada = QueryBuilder.builder().term(Collections.singletonMap("name", Collections.singletonMap("value", "ada"))).build();
		// The term query goes in as a must clause of the query part, with no filter. It finds Ada
		// Lovelace and Ada King, 2 hits.
		Search filtered = new FilteredContextBuilderType().setQueryContext(BoolQueryBuilder.builder().must(Arrays.asList(ada)).build(), null);
		assertEquals(2, client.search(new SearchRequest("scientists", "scientists_type", filtered, false)).getTotalHits());
		// Here only the second argument is given: a simple query string over name and city joined
		// by or. It finds turing (id 2) and the two London records, 3 hits.
		filtered = new FilteredContextBuilderType().setQueryContext(null,
				new SimpleQueryString("turing london", new String[] { "name", "city" }, "standard", "or"));
		assertEquals(3, client.search(new SearchRequest("scientists", "scientists_type", filtered, false)).getTotalHits());
	}

	@Test
	public void metadataUpdateAddsNewFieldsToTheMapping() throws Exception {
		IndexMetadataManager manager = Host.get().bean("IndexMetadataManager", IndexMetadataManager.class);
		// A LONG field is added to the stored metadata of scientists, and the update must add born
		// to the live mapping.
		IndexMetadata metadata = manager.getIndexMetadata("scientists");
		metadata.getIndexFields().add(new IndexField("born", "born", true, true, IndexFieldType.LONG));
		manager.updateIndexMetadata(metadata);
		assertTrue(http("GET", ES + "/scientists/_mapping", null)[1].contains("\"born\":{\"type\":\"long\"}"));
		// Takes the added field out of the metadata again, so later tests see the four fields
		// only.
		metadata.getIndexFields().remove(metadata.getIndexFields().size() - 1);
		manager.updateIndexMetadata(metadata);
	}
}
