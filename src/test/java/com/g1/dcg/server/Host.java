package com.g1.dcg.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.configuration.IndexConfigurationManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** One host for the whole test run, as the platform runs one; and HTTP calls to it. */
public final class Host {
	/**
	 * Both ports are set as system properties before the host is built. Tests reach REST and SOAP
	 * on these same numbers.
	 */
	public static final int HTTP_PORT = 18181;
	public static final int SOAP_PORT = 18182;
	/**
	 * Created on first use and shared by every test class in the run.
	 */
	private static SearchIndexHost host;

	/**
	 * Synchronized so that two first calls cannot build two hosts.
	 */
	public static synchronized SearchIndexHost get() {
		if (host == null) {
			System.setProperty("searchindex.http.port", Integer.toString(HTTP_PORT));
			System.setProperty("searchindex.soap.port", Integer.toString(SOAP_PORT));
			host = new SearchIndexHost();
		}
		return host;
	}

	/** A file holding the text, deleted when the tests end. */
	public static String file(String suffix, String text) throws Exception {
		File file = File.createTempFile("job", suffix);
		// Removed when the JVM exits, not after each test.
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** An IndexBuilderConfiguration in XML; each field is "name:TYPE", analyzed and stored. */
	public static String config(String index, String mode, String key, String... fields) {
		StringBuilder xml = new StringBuilder("<indexBuilderConfiguration><indexName>" + index + "</indexName><indexFields>");
		for (String field : fields) {
			// Each field must be name:TYPE. The index field name is always the same as the field
			// name.
			String[] nameType = field.split(":");
			// Tests that patch this XML with String.replace rely on this exact element order.
			xml.append("<indexFields><name>").append(nameType[0]).append("</name><indexFieldName>").append(nameType[0])
					.append("</indexFieldName><analyzed>true</analyzed><stored>true</stored><type>").append(nameType[1])
					.append("</type></indexFields>");
		}
		return xml.append("</indexFields><primaryKey>").append(key).append("</primaryKey><indexWriteMode>").append(mode)
				.append("</indexWriteMode></indexBuilderConfiguration>").toString();
	}

	/** A SearchConfiguration in XML giving the id and name of each hit. */
	public static String search(String index, int startIndex, int maxHits, String extra, String queries) {
		// extra goes after isReturnMatchCount and before outputFields. The given queries are
		// joined with AND.
		return "<searchConfiguration><indexName>" + index + "</indexName><maxHits>" + maxHits + "</maxHits><startIndex>"
				+ startIndex + "</startIndex><isReturnMatchCount>true</isReturnMatchCount>" + extra + "<outputFields>"
				+ "<outputField><storedField><name>id</name></storedField><stageField><name>id</name></stageField></outputField>"
				+ "<outputField><storedField><name>name</name></storedField><stageField><name>name</name></stageField></outputField>"
				+ "</outputFields><searchQuery><operator>AND</operator><searchQueries>" + queries
				+ "</searchQueries></searchQuery></searchConfiguration>";
	}

	/** Runs a write job of the configuration and the rows (header first). */
	public static String write(String config, String... rows) throws Exception {
		// Rows are joined with newlines and end with one, so the last row is complete.
		return get().run("write " + file(".xml", config) + " " + file(".txt", String.join("\n", rows) + "\n"));
	}

	/** Creates the metadata of a Lucene index in the configured base dir; fields as in config. */
	public static void luceneMetadata(String index, String... fields) throws Exception {
		List<IndexField> indexFields = new ArrayList<>();
		for (String field : fields) {
			String[] nameType = field.split(":");
			indexFields.add(new IndexField(nameType[0], nameType[0], true, true, IndexFieldType.valueOf(nameType[1])));
		}
		String baseDir = get().bean("IndexConfigurationManager", IndexConfigurationManager.class).getIndexBaseDirPath();
		IndexMetadataManager manager = get().bean("IndexMetadataManager", IndexMetadataManager.class);
		// An existing index is deleted first, because creating metadata for a name that exists is
		// refused.
		if (manager.getIndexMetadata(index) != null) {
			manager.deleteIndexAndMetadata(index);
		}
		IndexMetadata metadata = manager.createIndexMetadata(new IndexMetadata("", index, indexFields, "Standard", 1, baseDir));
		// createIndexMetadata takes the provider from the settings, so the Lucene provider is set
		// afterwards and saved with updateIndexMetadata.
		metadata.setIndexProvider("LUCENE_4_4_0");
		manager.updateIndexMetadata(metadata);
	}

	/** The fields of the people that writePeople writes, and the header of their rows. */
	public static final String[] FIELDS = { "id:STRING", "name:STRING", "city:STRING", "age:INTEGER" };
	public static final String HEADER = "\"id\"|\"name\"|\"city\"|\"age\"";

	/** Writes four people anew to the index. */
	public static String writePeople(String index) throws Exception {
		// Ages 36, 41, 85 and 37. Two of the people are named Ada and two live in London, which
		// the search tests rely on.
		return write(config(index, "OVERWRITE", "id", FIELDS), HEADER, "\"1\"|\"Ada Lovelace\"|\"London\"|\"36\"",
				"\"2\"|\"Alan Turing\"|\"Wilmslow\"|\"41\"", "\"3\"|\"Grace Hopper\"|\"New York\"|\"85\"",
				"\"4\"|\"Ada King\"|\"London\"|\"37\"");
	}

	/** A simple search query of the type on the field, its input in the field q. */
	public static String query(String type, String field, String extra) {
		// The input always comes from field q. Tests point a query elsewhere by replacing
		// <name>q</name>.
		return "<" + type + "><indexFieldName>" + field + "</indexFieldName><firstSearchField><name>q</name></firstSearchField>"
				+ extra + "</" + type + ">";
	}

	/** What find gave, with the ids sorted. */
	public static String sorted(String found) {
		// Needs the shape "[ids] rest". An empty list stays "[]". Ids sort as text, so 10 would
		// come before 2.
		String[] ids = found.substring(1, found.indexOf(']')).split(", ");
		java.util.Arrays.sort(ids);
		return "[" + String.join(", ", ids) + found.substring(found.indexOf(']'));
	}

	/** Runs a search job with the given input and gives the ids found, in order, and the counts line. */
	public static String find(String searchConfig, String input) throws Exception {
		String output = get().run("search " + file(".xml", searchConfig) + " " + input);
		List<String> ids = new ArrayList<>();
		// The word boundary keeps names that only end in id from matching. Capital Id= does not
		// match.
		Matcher id = Pattern.compile("\\bid=([^,}]*)").matcher(output);
		while (id.find()) {
			ids.add(id.group(1));
		}
		String[] lines = output.trim().split("\n");
		// The last line of a search output holds the counts.
		return ids + " " + lines[lines.length - 1];
	}

	/** Asserts what each search type that both engines build alike finds in the people written to index. */
	public static void findsEachSharedSearchType(String index) throws Exception {
		// turnig finds Turing despite the swapped letters.
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1", findIn(index, query("fuzzySearchQuery", "name", ""), "q=turnig"));
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1", findIn(index, query("proximitySearchQuery", "name",
				"<secondSearchField><name>b</name></secondSearchField><slop>1</slop>"), "q=alan b=turing"));
		assertEquals("[3] CandidateCount=1 TotalMatchCount=1", findIn(index, query("numericSearchQuery", "age", ""), "q=85"));
		assertEquals("[3] CandidateCount=1 TotalMatchCount=1", findIn(index, query("singleWildcardSearchQuery", "name",
				"<wildcardChar>?</wildcardChar><position>2</position>"), "q=hoper"));
		assertEquals("[2] CandidateCount=1 TotalMatchCount=1", findIn(index, query("multipleWildCardSearchQuery", "name",
				"<pattern>xxx*</pattern>"), "q=tur"));
		assertEquals("[4] CandidateCount=1 TotalMatchCount=1", findIn(index, query("containsAllSearchQuery", "name", ""), "q=\"king ada\""));
		assertEquals("[1, 4] CandidateCount=2 TotalMatchCount=2", sorted(findIn(index, query("containsAnySearchQuery", "name", ""),
				"q=\"lovelace king\"")));
		// containsNone on ada leaves Turing and Hopper.
		assertEquals("[2, 3] CandidateCount=2 TotalMatchCount=2", sorted(findIn(index, query("containsNoneSearchQuery", "name", ""),
				"q=ada")));
		assertEquals("[3] CandidateCount=1 TotalMatchCount=1", findIn(index, query("prefixSearchQuery", "name", ""), "q=\"grace hop\""));
	}

	/** What find gives for the queries over index, from row 1, up to 10 rows. */
	public static String findIn(String index, String queries, String input) throws Exception {
		return find(search(index, 1, 10, "", queries), input);
	}

	/** The status code and body of an HTTP call to the host, or to the URL given. */
	public static String[] http(String method, String path, String json) throws Exception {
		get();
		// get() has already run, so the host is up. A full URL such as the Elasticsearch one is
		// used as given; a bare path goes to the host's HTTP port.
		HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : "http://localhost:" + HTTP_PORT + path).openConnection();
		connection.setRequestMethod(method);
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// A status of 400 or more has its body on the error stream, and that stream can be null,
		// hence the check below.
		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (body != null) {
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 at end of stream.
			for (int n; (n = body.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
		}
		return new String[] { Integer.toString(status), new String(text.toByteArray(), StandardCharsets.UTF_8) };
	}
}
