// Stand-in for the host platform's server (the host program is not rebuilt): it does the host's part
// for this module and no more. It hands in the platform services, loads the module's Spring context,
// publishes each @Manager bean (@Path over HTTP with Jersey, @WebService over SOAP), leaves the
// module's MBean on the platform MBean server for JMX, and runs the jobs typed on standard input as
// the platform's write and search stages would:
//   write CONFIG.xml RECORDS          search SEARCHCONFIG.xml field=value ...          quit
// Settings (system properties): searchindex.http.port (8181), searchindex.soap.port (8182).
package com.g1.dcg.server;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.IndexBuilder;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.configuration.IndexConfigurationManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.es.IndexCommitException;
import com.pb.spectrum.component.index.es.builder.ESIndexBuilderImpl;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderImpl;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;
import com.pb.spectrum.component.index.search.SearchResultsIterator;
import com.pb.spectrum.component.index.search.configuration.SearchConfiguration;
import com.pb.spectrum.component.index.search.impl.SearcherFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.ws.rs.Path;
import javax.xml.bind.JAXBContext;
import javax.xml.ws.Endpoint;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class SearchIndexHost {
	private static final Pattern ARGUMENT = Pattern.compile("([^\\s=]+)=(?:\"([^\"]*)\"|(\\S*))");

	private final PlatformInfo platformInfo = new PlatformInfo();
	private final ClassPathXmlApplicationContext module;
	private final HttpServer httpServer;
	private final List<Endpoint> endpoints = new ArrayList<>();
	private final CountDownLatch stopped = new CountDownLatch(1);

	public SearchIndexHost() {
		GenericApplicationContext platform = new GenericApplicationContext();
		platform.getBeanFactory().registerSingleton("entityManager", new EntityManager());
		platform.getBeanFactory().registerSingleton("securityManager", new ProductSecurityManager());
		platform.getBeanFactory().registerSingleton("platformInfo", platformInfo);
		platform.refresh();
		module = new ClassPathXmlApplicationContext(new String[] { "searchindex-context.xml" }, platform);

		ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
		String soapUrl = "http://localhost:" + Integer.getInteger("searchindex.soap.port", 8182) + "/";
		for (Object bean : module.getBeansWithAnnotation(Manager.class).values()) {
			if (bean.getClass().isAnnotationPresent(Path.class)) {
				resources.register(bean);
			}
			WebService webService = bean.getClass().getAnnotation(WebService.class);
			if (webService != null) {
				endpoints.add(Endpoint.publish(soapUrl + webService.serviceName(), bean));
			}
		}
		httpServer = JdkHttpServerFactory.createHttpServer(
				URI.create("http://localhost:" + Integer.getInteger("searchindex.http.port", 8181) + "/"), resources);
	}

	public <T> T bean(String name, Class<T> type) {
		return module.getBean(name, type);
	}

	public void stop() {
		httpServer.stop(0);
		endpoints.forEach(Endpoint::stop);
		module.close();
		stopped.countDown();
	}

	/** Runs one job line and returns what it printed; an error is printed and the host goes on. */
	public String run(String line) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(text, true);
		String[] words = line.trim().split("\\s+", 3);
		try {
			switch (words[0]) {
			case "write":
				write(words[1], words[2], out);
				break;
			case "search":
				search(words[1], words.length > 2 ? words[2] : "", out);
				break;
			case "quit":
				stop();
				break;
			case "":
				break;
			default:
				out.println("Unknown job: " + words[0]);
			}
		} catch (Exception e) {
			out.println("Error: " + e);
			if (e instanceof IndexCommitException) {
				((IndexCommitException) e).getErrorDetails().forEach(detail -> out.println("  " + detail.getRecord() + ": " + detail.getMessage()));
			}
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	private void write(String configFile, String recordsFile, PrintStream out) throws Exception {
		IndexBuilderConfiguration config = (IndexBuilderConfiguration) JAXBContext.newInstance(IndexBuilderConfiguration.class)
				.createUnmarshaller().unmarshal(new File(configFile));
		IndexConfigurationManager settings = bean("IndexConfigurationManager", IndexConfigurationManager.class);
		config.setIndexDirPath(settings.getIndexBaseDirPath());
		config.setBatchSize(settings.getBatchSize());
		config.setBatchCommit(true);
		if (settings.isIndexBackupEnable()) {
			config.setBackupFlag(true);
			config.setIndexBackupDirPath(settings.getIndexBackupDirPath());
		}
		IndexMetadataManager metadataManager = bean("IndexMetadataManager", IndexMetadataManager.class);
		IndexMetadata metadata = metadataManager.getIndexMetadata(config.getIndexName());
		if (metadata == null) {
			metadata = metadataManager.createIndexMetadata(new IndexMetadata(config));
		}
		boolean lucene = "LUCENE_4_4_0".equals(metadata.getIndexProvider());
		IndexBuilder builder = lucene
				? new LuceneIndexBuilderImpl(config, bean("IndexPoolableObjectManager", IndexPoolableObjectManager.class),
						platformInfo.isClusterEnabled())
				: new ESIndexBuilderImpl(config, bean("client", Client.class));
		boolean identical = metadata.isConfigurationIdentical(config);
		List<Map<String, Object>> records = readRecords(recordsFile);
		try {
			for (Map<String, Object> record : records) {
				switch (config.getIndexWriteMode()) {
				case UPDATE_OR_APPEND:
					builder.updateIndex(record, identical);
					break;
				case DELETE:
					builder.removeIndex(record);
					break;
				default:
					builder.addIndex(record);
				}
			}
			builder.closeIndex();
		} catch (Exception e) {
			builder.rollbackIndex();
			throw e;
		}
		if (lucene && platformInfo.isClusterEnabled()) {
			bean("IndexRuntimeManager", IndexRuntimePublisher.class).refreshSearcherManager(config.getIndexName());
		}
		out.println("Wrote " + records.size() + " records to " + config.getIndexName());
	}

	private void search(String configFile, String arguments, PrintStream out) throws Exception {
		SearchConfiguration searchConfiguration = (SearchConfiguration) JAXBContext.newInstance(SearchConfiguration.class)
				.createUnmarshaller().unmarshal(new File(configFile));
		IndexMetadata metadata = bean("IndexMetadataManager", IndexMetadataManager.class)
				.getIndexMetadata(searchConfiguration.getIndexName());
		if (metadata == null) {
			throw new IllegalArgumentException("No index " + searchConfiguration.getIndexName());
		}
		Map<String, Object> input = new HashMap<>();
		Matcher argument = ARGUMENT.matcher(arguments);
		while (argument.find()) {
			input.put(argument.group(1), argument.group(2) != null ? argument.group(2) : argument.group(3));
		}
		SearchResultsIterator results = bean("searcherFactory", SearcherFactory.class)
				.createSearcher(searchConfiguration, metadata, new DataMapFactory()).search(input);
		while (results.hasNext()) {
			out.println(results.next());
		}
		out.println("CandidateCount=" + results.getCandidateCount() + " TotalMatchCount=" + results.getTotalMatchCount());
	}

	/** A header row, then rows, as the export writes them: '|' between values, '"' around each. */
	private static List<Map<String, Object>> readRecords(String file) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		List<String> header = splitRow(lines.get(0));
		List<Map<String, Object>> records = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty()) {
				continue;
			}
			List<String> values = splitRow(line);
			Map<String, Object> record = new HashMap<>();
			for (int i = 0; i < header.size(); i++) {
				record.put(header.get(i), i < values.size() ? values.get(i) : null);
			}
			records.add(record);
		}
		return records;
	}

	private static List<String> splitRow(String line) {
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				value.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
				wasQuoted = true;
			} else if (c == '|' && !quoted) {
				values.add(value.length() == 0 && !wasQuoted ? null : value.toString());
				value.setLength(0);
				wasQuoted = false;
			} else {
				value.append(c);
			}
		}
		values.add(value.length() == 0 && !wasQuoted ? null : value.toString());
		return values;
	}

	public static void main(String[] args) throws Exception {
		SearchIndexHost host = new SearchIndexHost();
		System.out.println("Search index host started");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (host.stopped.getCount() > 0 && (line = input.readLine()) != null) {
			System.out.print(host.run(line));
		}
		host.stopped.await();
		System.exit(0);
	}
}
