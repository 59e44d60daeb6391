/*
 * Exercises Lucene indexes end to end through the host's text jobs. Before each test the index
 * base directory is pointed at a new temporary directory, a "staff" index is registered with the
 * shared FIELDS, and four people are seeded with ids 1 to 4. The tests then write rows in one
 * write mode or another with write(config(...), HEADER, rows) and check searches built from XML
 * fragments. The asserted result shape is the matched ids in brackets, followed by the candidate
 * count and the total match count. The expected ids and counts depend on the seeded people's
 * names, cities and ages.
 */
package com.g1.dcg.server;

import static com.g1.dcg.server.Host.FIELDS;
import static com.g1.dcg.server.Host.HEADER;
import static com.g1.dcg.server.Host.config;
import static com.g1.dcg.server.Host.query;
import static com.g1.dcg.server.Host.sorted;
import static com.g1.dcg.server.Host.find;
import static com.g1.dcg.server.Host.search;
import static com.g1.dcg.server.Host.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.component.index.configuration.IndexConfigurationManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

/** Lucene indexes written and searched through the host's jobs, the platform not clustered. */
public class LuceneJobsTest {

	@Before
	public void luceneIndexInATemporaryBaseDir() throws Exception {
		// The base directory is set before the metadata and seed records are created, so each test
		// writes "staff" under its own new directory.
		Host.get().bean("IndexConfigurationManager", IndexConfigurationManager.class)
				.setIndexBaseDirPath(Files.createTempDirectory("lucene").toString());
		Host.luceneMetadata("staff", FIELDS);
		Host.writePeople("staff");
	}

	/**
	 * Within this class this helper shadows the statically imported Host.find, so an unqualified
	 * find(...) always searches "staff". Calls that need another index or a page size call
	 * Host.find explicitly.
	 */
	private static String find(String queries, String input) throws Exception {
		return Host.findIn("staff", queries, input);
	}

	@Test
	public void writeModesAddUpdateAndRemoveByKey() throws Exception {
		// With empty extra XML this is a plain exact match on name that reads input field q, as
		// the q= arguments below show.
		String byName = query("exactMatchSearchQuery", "name", "");
		// APPEND adds id 5 beside the four seeded records, and the job reports how many rows it
		// read.
		assertEquals("Wrote 1 records to staff\n",
				write(config("staff", "APPEND", "id", FIELDS), HEADER, "\"5\"|\"Edsger Dijkstra\"|\"Nuenen\"|\"72\""));
		assertEquals("[5] CandidateCount=1 TotalMatchCount=1", find(byName, "q=dijkstra"));

		// The row for id 2 leaves city and age empty, so they are read as null. The range check
		// below shows the stored age survives the update. Id 6 has no existing record, so it is
		// appended.
		write(config("staff", "UPDATE_OR_APPEND", "id", FIELDS), HEADER, "\"2\"|\"Alan M Turing\"||",
				"\"6\"|\"Barbara Liskov\"|\"Boston\"|\"30\"");
		// run is called directly rather than find because only the printed record rows show the
		// updated name.
		assertTrue(Host.get().run("search " + Host.file(".xml", search("staff", 1, 10, "", byName)) + " q=turing")
				.contains("name=Alan M Turing"));
		// The extra XML adds a range end that reads input "to". With q=40 to=42, only id 2's kept
		// age falls in the range.
		assertEquals("the kept age stays searchable", "[2] CandidateCount=1 TotalMatchCount=1",
				find(query("rangeSearchQuery", "age", "<toField><name>to</name></toField>"), "q=40 to=42"));
		assertEquals("[6] CandidateCount=1 TotalMatchCount=1", find(byName, "q=liskov"));

		// Only the key column is filled, and deletion goes by key alone.
		write(config("staff", "DELETE", "id", FIELDS), HEADER, "\"1\"|||");
		assertEquals("[4] CandidateCount=1 TotalMatchCount=1", find(byName, "q=ada"));

		// OVERWRITE replaces the index contents, so afterwards "ada" finds only the new id 9 and
		// no longer id 4.
		write(config("staff", "OVERWRITE", "id", FIELDS), HEADER, "\"9\"|\"Ada Yonath\"|\"Jerusalem\"|\"86\"");
		assertEquals("[9] CandidateCount=1 TotalMatchCount=1", find(byName, "q=ada"));
	}

	@Test
	public void keysMustBeGivenInUpdateAndDeleteModes() throws Exception {
		// The key column is unquoted and empty, so it is read as null; the empty age column is
		// likewise null. The error echoes the whole input record.
		assertEquals("Error: com.pb.spectrum.component.index.IndexerUpdateException: Key field [id] can't be blank. "
				+ "Input Record : {city=X, name=No Key, id=null, age=null}\n",
				write(config("staff", "UPDATE_OR_APPEND", "id", FIELDS), HEADER, "|\"No Key\"|\"X\"|"));
		// An empty key field name in the configuration is rejected before any row is applied.
		assertTrue(write(config("staff", "DELETE", "", FIELDS), HEADER, "\"1\"|||").contains("Specify the Key Field."));
	}

	@Test
	public void numericKeysUpdateAndDeleteTheirRecord() throws Exception {
		// The key is typed INTEGER here. After an overwrite with 1 and 2, an update of 2 to "deux"
		// and a delete of 1, only id 2 remains, and it carries the new name.
		String[] fields = { "id:INTEGER", "name:STRING" };
		Host.luceneMetadata("numbered", fields);
		write(config("numbered", "OVERWRITE", "id", fields), "\"id\"|\"name\"", "\"1\"|\"one\"", "\"2\"|\"two\"");
		write(config("numbered", "UPDATE_OR_APPEND", "id", fields), "\"id\"|\"name\"", "\"2\"|\"deux\"");
		write(config("numbered", "DELETE", "id", fields), "\"id\"|\"name\"", "\"1\"|");
		String all = query("rangeSearchQuery", "id", "<toField><name>to</name></toField>");
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1", Host.find(search("numbered", 1, 10, "", all), "q=0 to=9"));
		assertTrue(Host.get().run("search " + Host.file(".xml", search("numbered", 1, 10, "", all)) + " q=0 to=9")
				.contains("name=deux"));
	}

	@Test
	public void eachSearchTypeFindsItsRecords() throws Exception {
		Host.findsEachSharedSearchType("staff");
		// The range runs from q=l to to=m over city and finds ids 1 and 4. The result goes through
		// sorted, as it does wherever several ids are expected.
		assertEquals("[1, 4] CandidateCount=2 TotalMatchCount=2", sorted(find(query("rangeSearchQuery", "city",
				"<toField><name>to</name></toField>"), "q=l to=m")));
		// A simple query reads one input, q, and searches it in both name and city.
		String simple = "<simpleSearchQuery><indexFieldName>q</indexFieldName><indexedFields>name</indexedFields>"
				+ "<indexedFields>city</indexedFields></simpleSearchQuery>";
		assertEquals("[1, 4] CandidateCount=2 TotalMatchCount=2", sorted(find(simple, "q=london")));
		// The slash would be query syntax. Because the input is searched as text, "new/york" finds
		// id 3.
		assertEquals("query syntax in the input is searched as text", "[3] CandidateCount=1 TotalMatchCount=1",
				find(simple, "q=new/york"));
		// Both runs go through run so their full printed outputs can be compared.
		String blank = Host.get().run("search " + Host.file(".xml", search("staff", 1, 10, "", simple)) + " q=");
		String missing = Host.get().run("search " + Host.file(".xml", search("staff", 1, 10, "", simple)) + " x=1");
		// Before comparing, every '@' and the word characters after it are stripped, so only the
		// rest of the two outputs must agree.
		assertEquals("a missing input counts as blank", blank.replaceAll("@\\w+", ""), missing.replaceAll("@\\w+", ""));
	}

	@Test
	public void groupsCombineWithAndOrNot() throws Exception {
		// Two exact city matches are joined by OR. The replace makes the second match read input
		// c, while the first keeps reading q.
		String orCities = "<complexSearchQuery><operator>OR</operator><searchQueries>" + query("exactMatchSearchQuery", "city", "")
				+ query("exactMatchSearchQuery", "city", "").replace("<name>q</name>", "<name>c</name>")
				+ "</searchQueries></complexSearchQuery>";
		// london OR wilmslow gives ids 1, 2 and 4.
		assertEquals("[1, 2, 4] CandidateCount=3 TotalMatchCount=3", sorted(find(orCities, "q=london c=wilmslow")));
		// The name match is placed beside the OR group, whose q input is renamed to n. Only id 2
		// is named alan and lives in one of those cities.
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1",
				find(query("exactMatchSearchQuery", "name", "") + orCities.replace("<name>q</name>", "<name>n</name>"),
						"q=alan n=london c=wilmslow"));
		// The operator becomes NOT and both members read q again. Excluding london leaves ids 2
		// and 3.
		assertEquals("NOT alone matches all the others", "[2, 3] CandidateCount=2 TotalMatchCount=2", sorted(find(
				orCities.replace("<operator>OR</operator>", "<operator>NOT</operator>").replace("<name>c</name>", "<name>q</name>"),
				"q=london")));
	}

	@Test
	public void blankInputIsIgnoredUnlessTheQuerySaysOtherwise() throws Exception {
		String byName = query("exactMatchSearchQuery", "name", "");
		// With blanks ignored, which is the behaviour when the query does not say otherwise, an
		// empty q leaves no mapped field with data, and the search fails with this error.
		assertEquals("Error: com.pb.spectrum.component.index.search.SearcherException: "
				+ "Invalid search criteria. None of the mapped fields has any data.\n",
				Host.get().run("search " + Host.file(".xml", search("staff", 1, 10, "", byName)) + " q="));
		// The query turns ignoreBlanks off, so the empty q is searched as an empty term instead of
		// being dropped.
		String strictSearch = "search " + Host.file(".xml", search("staff", 1, 10, "",
				byName.replace("</exactMatchSearchQuery>", "<ignoreBlanks>false</ignoreBlanks></exactMatchSearchQuery>"))) + " q=";
		String strict = Host.get().run(strictSearch);
		assertEquals("an empty term matches nothing", "CandidateCount=0 TotalMatchCount=0\n", strict);

		// The analyzer is switched to Whitespace on the stored metadata. The strict search must
		// still print exactly the same output.
		IndexMetadataManager manager = Host.get().bean("IndexMetadataManager", IndexMetadataManager.class);
		IndexMetadata metadata = manager.getIndexMetadata("staff");
		metadata.setAnalyzerName("Whitespace");
		manager.updateIndexMetadata(metadata);
		assertEquals("also where the index analyzer is the whitespace fallback", strict, Host.get().run(strictSearch));
	}

	@Test
	public void pagesStartAtStartIndexAndCountAllMatches() throws Exception {
		// The range 0 to 99 over age matches all four seeded people.
		String all = query("rangeSearchQuery", "age", "<toField><name>to</name></toField>");
		String firstPage = Host.find(search("staff", 1, 3, "", all), "q=0 to=99");
		// The start index counts from 1. With a page size of 3, start index 4 gives the fourth and
		// last hit, while the total still counts all four matches.
		String secondPage = Host.find(search("staff", 4, 3, "", all), "q=0 to=99");
		assertTrue(firstPage, firstPage.endsWith("CandidateCount=3 TotalMatchCount=4"));
		assertTrue(secondPage, secondPage.endsWith("CandidateCount=1 TotalMatchCount=4"));
		// Every printed row carries both counts for the page it belongs to.
		assertTrue("each row carries the count", Host.get().run("search " + Host.file(".xml", search("staff", 4, 3, "", all))
				+ " q=0 to=99").contains("CandidateCount=1, TotalMatchCount=4}"));
		// The first page gives "[a, b, c" and the second gives "d". Joined, they give "[a, b, c,
		// d", which splits into 4 ids, so the two pages cover four hits between them.
		assertEquals(4, (firstPage.substring(0, firstPage.indexOf(']')) + ", " + secondPage.substring(1, secondPage.indexOf(']')))
				.split(", ").length);
	}
}
