/*
 * Checks that each outside surface of the shared host reaches the module: the write and search
 * jobs, the REST index list, the SOAP metadata service and the JMX settings bean. Tests that read
 * the people index write it first, so they do not depend on the order they run in.
 */
package com.g1.dcg.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.component.index.configuration.IndexMetadataConfigurationManagerService;
import java.lang.management.ManagementFactory;
import java.net.URL;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import org.junit.Test;

/** Each surface the host publishes answers from the module's code. */
public class HostSurfacesTest {

	@Test
	public void writeThenSearchJobFindsTheRecord() {
		SearchIndexHost host = Host.get();
		// The example files write three people, and the example search reads its input from name.
		assertEquals("Wrote 3 records to people\n", host.run("write examples/people-config.xml examples/people.txt"));
		String found = host.run("search examples/people-search.xml name=turing");
		// The example search config outputs fields as Id and Name, while Host.search uses
		// lower-case names.
		assertTrue(found, found.contains("Id=2") && found.contains("Name=Alan Turing"));
		assertTrue(found, found.endsWith("CandidateCount=1 TotalMatchCount=1\n"));
	}

	@Test
	public void restListsTheWrittenIndexWithItsCount() throws Exception {
		Host.get().run("write examples/people-config.xml examples/people.txt");
		String[] answer = Host.http("GET", "/searchindex/", null);
		assertEquals("200", answer[0]);
		assertTrue(answer[1], answer[1].contains("\"indexName\":\"people\"") && answer[1].contains("\"recordCount\":3"));
	}

	@Test
	public void soapListsIndexNames() throws Exception {
		Host.get().run("write examples/people-config.xml examples/people.txt");
		// The client is built from the published WSDL. The namespace and service name must match
		// the published ones.
		Service service = Service.create(
				new URL("http://localhost:" + Host.SOAP_PORT + "/IndexMetadataConfigurationManagerService?wsdl"),
				new QName("http://impl.configuration.index.component.spectrum.pb.com/", "IndexMetadataConfigurationManagerService"));
		IndexMetadataConfigurationManagerService soap = service.getPort(IndexMetadataConfigurationManagerService.class);
		assertTrue(soap.listIndexNames().contains("people"));
	}

	@Test
	public void jmxSetsTheBatchSize() throws Exception {
		// Host.get starts the host if needed, which registers the bean before the platform server
		// is asked for it.
		Host.get();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName manager = new ObjectName("com.pb.spectrum.matching.config:manager=SearchIndexConfigurationManager");
		// The signature names the primitive int, so the boxed 7 is matched to a setBatchSize
		// taking int.
		server.invoke(manager, "setBatchSize", new Object[] { 7 }, new String[] { "int" });
		assertEquals(7, server.invoke(manager, "getBatchSize", new Object[0], new String[0]));
	}
}
