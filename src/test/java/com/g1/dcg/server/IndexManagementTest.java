/*
 * Manages a Lucene index through the host's SOAP, JMX and REST surfaces and checks the effects on
 * disk and in the answers. Before each test the index base dir is pointed at a fresh temp dir,
 * metadata for the index managed is created with the Lucene provider, and two rows are written.
 * The jmx helper builds each call's signature from its argument types. JMX settings persist on the
 * shared host, so some tests set them back afterwards.
 */
package com.g1.dcg.server;

import static com.g1.dcg.server.Host.config;
import static com.g1.dcg.server.Host.http;
import static com.g1.dcg.server.Host.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;
import com.pb.spectrum.component.index.configuration.IndexConfigurationManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataConfigurationManagerService;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipInputStream;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import org.junit.Before;
import org.junit.Test;

/** Index management as a user reaches it: SOAP metadata, JMX settings, REST list, delete and export. */
public class IndexManagementTest {
	/**
	 * Given to both config and luceneMetadata, which make each field an analyzed, stored STRING.
	 */
	private static final String[] FIELDS = { "id:STRING", "name:STRING" };
	/**
	 * ObjectName's constructor throws a checked exception, so the static initializer goes through
	 * name, which rethrows it unchecked.
	 */
	private static final ObjectName MBEAN = name("com.pb.spectrum.matching.config:manager=SearchIndexConfigurationManager");
	private final MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
	/**
	 * A fresh temp dir for each test, set by luceneIndexManaged. The delete checks look for the
	 * managed folder inside it.
	 */
	private File baseDir;

	private static ObjectName name(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void luceneIndexManaged() throws Exception {
		baseDir = Files.createTempDirectory("managed").toFile();
		// The base dir is set before luceneMetadata, so the new index goes under it.
		// luceneMetadata deletes any earlier managed index and metadata, so each test starts with
		// rows 1 and 2 only.
		Host.get().bean("IndexConfigurationManager", IndexConfigurationManager.class).setIndexBaseDirPath(baseDir.getPath());
		Host.luceneMetadata("managed", FIELDS);
		// Row 1 has quotes written doubled inside a quoted field. The export test expects them
		// back in the same doubled form.
		write(config("managed", "OVERWRITE", "id", FIELDS), "\"id\"|\"name\"", "\"1\"|\"Ada \"\"Countess\"\" Lovelace\"",
				"\"2\"|\"Alan Turing\"");
	}

	/**
	 * A new port on each call, built from the published WSDL.
	 */
	private static IndexMetadataConfigurationManagerService soap() throws Exception {
		return Service.create(new URL("http://localhost:" + Host.SOAP_PORT + "/IndexMetadataConfigurationManagerService?wsdl"),
				new QName("http://impl.configuration.index.component.spectrum.pb.com/", "IndexMetadataConfigurationManagerService"))
				.getPort(IndexMetadataConfigurationManagerService.class);
	}

	private Object jmx(String operation, Object... arguments) throws Exception {
		String[] signature = new String[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			// Integer arguments map to the primitive int that the bean's operations take. Any
			// other argument uses its class name.
			signature[i] = arguments[i] instanceof Integer ? "int" : arguments[i].getClass().getName();
		}
		return jmx.invoke(MBEAN, operation, arguments, signature);
	}

	@Test
	public void soapManagesIndexMetadata() throws Exception {
		IndexMetadataConfigurationManagerService soap = soap();
		// Metadata for a new index soapIndex with no provider set.
		IndexMetadata metadata = new IndexMetadata("", "soapIndex",
				new ArrayList<>(Arrays.asList(new IndexField("id", "id", true, true, IndexFieldType.STRING))), "Standard", 1, "/tmp");
		// Create fills in the provider from the host settings and returns the result.
		assertEquals("the provider comes from the settings", "ELASTIC_SEARCH", soap.createIndexMetadata(metadata).getIndexProvider());
		// A second create of the same name is refused, and the message names the index.
		try {
			soap.createIndexMetadata(metadata);
			fail("a second create of the same name is refused");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[soapIndex] already exists."));
		}
		// The local object was sent, not returned, so it still has no provider; it is set before
		// the update.
		metadata.setIndexProvider("ELASTIC_SEARCH");
		metadata.setAnalyzerName("Whitespace");
		soap.updateIndexMetadata(metadata);
		assertEquals("Whitespace", soap.getIndexMetadata("soapIndex").getAnalyzerName());
		// An unknown name gives null, not a fault.
		assertNull(soap.getIndexMetadata("noSuchIndex"));
		assertTrue(soap.listIndexNames().containsAll(Arrays.asList("soapIndex", "managed")));
		assertTrue(soap.listIndexMetadata().stream().anyMatch(m -> m.getIndexName().equals("managed")));

		// A delete through SOAP also removes the index folder under baseDir.
		soap.deleteIndexAndMetadata("managed");
		assertFalse(new File(baseDir, "managed").exists());
		assertFalse(soap.listIndexNames().contains("managed"));
		// soapIndex is deleted so a later run can create it again.
		soap.deleteIndexAndMetadata("soapIndex");
	}

	@Test
	public void jmxChangesTheSettings() throws Exception {
		// Each setter is read back through its getter.
		jmx("setBatchSize", 25);
		assertEquals(25, jmx("getBatchSize"));
		jmx("setMaxESExceptionRetryCount", 5);
		jmx("setMaxESExceptionRetryInterval", 10);
		assertEquals(5, jmx("getMaxESExceptionRetryCount"));
		assertEquals(10, jmx("getMaxESExceptionRetryInterval"));
		// The retry settings go back to 3 and 5000 so later tests on the shared host see those
		// values.
		jmx("setMaxESExceptionRetryCount", 3);
		jmx("setMaxESExceptionRetryInterval", 5000);

		assertEquals(baseDir.getPath(), jmx("getIndexBaseDirPath"));
		// A blank path and a path that does not exist are both refused. The bean's exception
		// arrives wrapped in an MBeanException, whose cause holds the message.
		for (String refused : new String[] { " ", baseDir.getPath() + "/missing" }) {
			try {
				jmx("setIndexBaseDirPath", refused);
				fail("refused: " + refused);
			} catch (MBeanException e) {
				assertTrue(e.getCause().getMessage().startsWith("Invalid directory path :"));
			}
		}

		// The chunk size is capped: 2048 is stored as 1024.
		jmx("setIndexChunkSize", "managed", 2048);
		assertEquals("capped at 1024 MB", 1024, jmx("getIndexChunkSize", "managed"));
		jmx("setIndexChunkSize", "managed", 16);
		assertEquals(16, jmx("getIndexChunkSize", "managed"));
		// An unknown index reads as 1024, yet setting its chunk size throws.
		assertEquals(1024, jmx("getIndexChunkSize", "noSuchIndex"));
		try {
			jmx("setIndexChunkSize", "noSuchIndex", 16);
			fail("no index to set the chunk size of");
		} catch (MBeanException e) {
			assertEquals("Index doesn't exist : noSuchIndex", e.getCause().getMessage());
		}
	}

	@Test
	public void jmxBackupCopiesTheNextCommitUntilDisabled() throws Exception {
		File backupDir = Files.createTempDirectory("backup").toFile();
		try {
			// A backup dir that does not exist is refused, and backup stays disabled.
			jmx("setIndexBackupDirPath", backupDir.getPath() + "/missing");
			fail("a missing backup dir is refused");
		} catch (MBeanException e) {
			assertEquals("a refused dir enables no backup", false, jmx("isIndexBackupEnable"));
		}
		jmx("setIndexBackupDirPath", backupDir.getPath());
		assertEquals(true, jmx("isIndexBackupEnable"));
		// With backup enabled, the commit of this write copies the index files into a folder named
		// after the index, including a segments_ file.
		write(config("managed", "APPEND", "id", FIELDS), "\"id\"|\"name\"", "\"3\"|\"Grace Hopper\"");
		assertTrue(Arrays.stream(new File(backupDir, "managed").list()).anyMatch(file -> file.startsWith("segments_")));

		// Disabling also clears the backup dir path to empty.
		jmx("disableIndexBackup");
		assertEquals(false, jmx("isIndexBackupEnable"));
		assertEquals("", jmx("getIndexBackupDirPath"));
	}

	@Test
	public void jmxDeletesAnIndexAndRestoresTheDefaults() throws Exception {
		// deleteIndex removes the index folder under baseDir.
		jmx("deleteIndex", "managed");
		assertFalse(new File(baseDir, "managed").exists());
		// The defaults reset the batch size and move the base dir away from the temp dir. The next
		// @Before sets it again.
		jmx("setDefaultConfiguration");
		assertEquals(100000, jmx("getBatchSize"));
		assertTrue(jmx("getIndexBaseDirPath").toString().endsWith("/lucene/data"));
	}

	@Test
	public void restListsAndDeletesIndexes() throws Exception {
		String[] list = http("GET", "/searchindex/", null);
		// The REST list shows managed with type LEGACY and its 2 rows.
		assertTrue(list[1], list[1].contains("{\"indexName\":\"managed\",\"indexType\":\"LEGACY\",\"recordCount\":2"));
		// The first delete answers 0. The second finds no index and answers 2.
		assertEquals("{\"responseCode\" : 0}", http("DELETE", "/searchindex/managed", null)[1]);
		assertEquals("{\"responseCode\" : 2}", http("DELETE", "/searchindex/managed", null)[1]);
		assertFalse(http("GET", "/searchindex/", null)[1].contains("\"managed\""));
	}

	@Test
	public void restExportsAnIndexToAZippedCsv() throws Exception {
		File exportDir = Files.createTempDirectory("export").toFile();
		// Code 2 is answered for an unknown index and 3 for a location that does not exist; 1
		// means the export started.
		assertEquals("{\"exportCode\" : 2}", export("noSuchIndex", exportDir.getPath()));
		assertEquals("{\"exportCode\" : 3}", export("managed", exportDir.getPath() + "/missing"));
		assertEquals("{\"exportCode\" : 1}", export("managed", exportDir.getPath()));
		// The export runs in the background. The progress list is polled up to 100 times, 100 ms
		// apart, until it is empty.
		for (int wait = 0; wait < 100 && !http("GET", "/searchindex/export/progress", null)[1].equals("[]"); wait++) {
			Thread.sleep(100);
		}
		File[] zips = exportDir.listFiles();
		assertEquals(1, zips.length);
		try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(zips[0]))) {
			// The zip holds one entry whose name starts with the index name and a hyphen.
			assertTrue(zip.getNextEntry().getName().startsWith("managed-"));
			String csv = new String(readAll(zip), "UTF-8");
			// Fields are quoted and separated by pipes, with inner quotes doubled and the header
			// first. The last row has no trailing newline.
			assertEquals("\"id\"|\"name\"\n\"1\"|\"Ada \"\"Countess\"\" Lovelace\"\n\"2\"|\"Alan Turing\"", csv);
		}
	}

	@Test
	public void restShowsAndCancelsARunningExport() throws Exception {
		File exportDir = Files.createTempDirectory("export").toFile();
		// A large batch size and 99990 extra rows keep the export running long enough to be seen
		// and cancelled.
		jmx("setBatchSize", 100000);
		StringBuilder many = new StringBuilder("\"id\"|\"name\"");
		for (int id = 10; id < 100000; id++) {
			many.append("\n\"").append(id).append("\"|\"name ").append(id).append('"');
		}
		write(config("managed", "APPEND", "id", FIELDS), many.toString());
		assertEquals("{\"exportCode\" : 1}", export("managed", exportDir.getPath()));
		// A second export of the same index while one is running answers 0.
		assertEquals("the same export runs already", "{\"exportCode\" : 0}", export("managed", exportDir.getPath()));
		String progress = "[]";
		// Polls without sleeping, up to 100 times, until the export shows in the progress list.
		for (int wait = 0; wait < 100 && progress.equals("[]"); wait++) {
			progress = http("GET", "/searchindex/export/progress", null)[1];
		}
		assertTrue(progress, progress.contains("\"indexName\":\"managed\""));
		// Keeps the digits after the last "id": in the progress JSON, because the leading .* is
		// greedy.
		String id = progress.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		// The first cancel answers 1 and a second for the same id answers 0. Afterwards the
		// progress list is empty.
		assertEquals("{\"cancelCode\" : 1}", http("GET", "/searchindex/export/cancel/" + id, null)[1]);
		assertEquals("{\"cancelCode\" : 0}", http("GET", "/searchindex/export/cancel/" + id, null)[1]);
		assertEquals("[]", http("GET", "/searchindex/export/progress", null)[1]);
	}

	/**
	 * The index and location go into the JSON as they are, so neither may hold quotes or
	 * backslashes.
	 */
	private static String export(String index, String location) throws Exception {
		return http("POST", "/searchindex/export", "{\"indexName\":\"" + index + "\",\"exportLocation\":\"" + location + "\"}")[1];
	}

	private static byte[] readAll(ZipInputStream zip) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads the current entry to its end, where read gives -1.
		for (int n; (n = zip.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
