/*
 * Wraps the low-level REST client so that index, document, search and snapshot operations each
 * become one HTTP request, with the JSON answer read into nested maps by call(). Dotted field
 * names are rewritten to stored names on the way in, through storedName, storedDocument and
 * toMappingProperties. They are mapped back on the way out in toResults, using the maps that
 * populateFieldsMapDotToHash and populateFieldsMapHashToDot build from the live mapping. For a
 * scrolling search, the stored-to-dotted map is kept per scroll id so that each getScrollData page
 * is renamed as well, and clearScroll drops it. I/O failures and error statuses from call()
 * surface as the unchecked ClientException.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

/**
 * Talks to an Elasticsearch server over its REST API. A field name with dots is stored with each dot
 * replaced by {@link #DOT_REPLACEMENT}, so that Elasticsearch does not read it as an object path.
 * Document types are not sent: an Elasticsearch 7 index has a single type.
 */
public class Client {
	/**
	 * The marker written for each dot of a field name. storedName writes it and the
	 * populateFieldsMap methods look for it, so changing it would hide the dotted fields of
	 * existing indexes from those maps.
	 */
	public static final String DOT_REPLACEMENT = "_be9d0af8d7b347b78dd94187d8bd975f_";
	/**
	 * How long Elasticsearch keeps a scroll context alive between page requests. It is sent with
	 * the first scrolling search and again with each getScrollData.
	 */
	private static final String SCROLL_KEEP_ALIVE = "1m";

	private final RestClient restClient;
	/**
	 * USE_LONG_FOR_INTS makes JSON integers come back as Long, which is why counts, totals and
	 * statuses are read through Number.
	 */
	private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
	/** The stored-to-dotted field names of each open scroll, to name the fields of its later pages. */
	private final Map<String, Map<String, String>> scrollDotFields = new ConcurrentHashMap<>();

	/**
	 * @param serverUrls comma-separated URLs of the servers, such as http://127.0.0.1:9201
	 */
	public Client(String serverUrls) {
		String[] urls = serverUrls.split(",");
		HttpHost[] hosts = new HttpHost[urls.length];
		for (int i = 0; i < urls.length; i++) {
			hosts[i] = HttpHost.create(urls[i].trim());
		}
		restClient = RestClient.builder(hosts).build();
	}

	public void close() throws IOException {
		restClient.close();
	}

	public boolean indexExists(String index) {
		// status() returns error codes instead of throwing, so a missing index yields false rather
		// than an exception.
		return status("HEAD", "/" + index) == 200;
	}

	public long getIndexDocCount(String index) {
		return ((Number) call("GET", "/" + index + "/_count", null).get("count")).longValue();
	}

	public void deleteIndex(String index) {
		call("DELETE", "/" + index, null);
	}

	public void closeIndex(String index) {
		call("POST", "/" + index + "/_close", null);
	}

	/** Creates the index anew, deleting any index of that name first. */
	public void createIndex(String index, IndexSettings settings, Map<String, Map<String, Object>> fields) {
		// Deleting first makes this destructive: any documents already in an index of that name
		// are lost.
		if (indexExists(index)) {
			deleteIndex(index);
		}
		Map<String, Object> indexSettings = new LinkedHashMap<>();
		indexSettings.put("number_of_shards", settings.getNumberOfShards());
		indexSettings.put("number_of_replicas", settings.getNumberOfReplicas());
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("settings", indexSettings);
		// Mapping keys are stored names, so a dotted field becomes one flat property instead of an
		// object path.
		body.put("mappings", Collections.singletonMap("properties", toMappingProperties(fields)));
		call("PUT", "/" + index, body);
	}

	/** Adds fields to the mapping of an index; false when Elasticsearch refuses them. */
	public boolean addField(String index, String type, Map<String, Map<String, Object>> fields) {
		try {
			Map<String, Object> body = Collections.singletonMap("properties", toMappingProperties(fields));
			// A refused mapping comes back as an error status, which call() turns into the
			// ClientException caught below. An answer without acknowledged=true also gives false.
			return Boolean.TRUE.equals(call("PUT", "/" + index + "/_mapping", body).get("acknowledged"));
		} catch (ClientException e) {
			return false;
		}
	}

	/**
	 * Each field's properties: "type", "isIndexed" and, for an analyzed text field, "analyzer".
	 */
	private Map<String, Object> toMappingProperties(Map<String, Map<String, Object>> fields) {
		Map<String, Object> properties = new LinkedHashMap<>();
		fields.forEach((name, field) -> {
			Map<String, Object> property = new LinkedHashMap<>();
			property.put("type", field.get("type"));
			// The caller's "isIndexed" value becomes the mapping's "index" flag.
			property.put("index", field.get("isIndexed"));
			Object analyzer = field.get("analyzer");
			// An analyzer is written only for text fields, lowercased, so "STANDARD" becomes
			// "standard". On any other type it is dropped.
			if (analyzer != null && "text".equals(field.get("type"))) {
				property.put("analyzer", analyzer.toString().toLowerCase());
			}
			properties.put(storedName(name), property);
		});
		return properties;
	}

	/** Dotted field names of the index mapped to the names they are stored under. */
	public Map<String, String> populateFieldsMapDotToHash(String index, String type) {
		Map<String, String> dotToHash = new HashMap<>();
		for (String stored : mappedFieldNames(index)) {
			// Only names holding the marker had dots, so a stored name "a"+marker+"b" is keyed by
			// "a.b". A field without dots is absent from the map.
			if (stored.contains(DOT_REPLACEMENT)) {
				dotToHash.put(stored.replace(DOT_REPLACEMENT, "."), stored);
			}
		}
		return dotToHash;
	}

	/** Stored field names of the index mapped back to their dotted names. */
	public Map<String, String> populateFieldsMapHashToDot(String index, String type) {
		Map<String, String> hashToDot = new HashMap<>();
		// Inverts the dotted-to-stored map, which costs another mapping request through
		// populateFieldsMapDotToHash.
		populateFieldsMapDotToHash(index, type).forEach((dot, hash) -> hashToDot.put(hash, dot));
		return hashToDot;
	}

	@SuppressWarnings("unchecked")
	private List<String> mappedFieldNames(String index) {
		// An absent index yields empty maps instead of an error from the _mapping request.
		if (!indexExists(index)) {
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<>();
		// The _mapping answer is keyed by index name, so each entry's mappings are read. Only
		// top-level properties are collected, not fields nested inside objects.
		for (Object indexMapping : call("GET", "/" + index + "/_mapping", null).values()) {
			Map<String, Object> mappings = (Map<String, Object>) ((Map<String, Object>) indexMapping).get("mappings");
			Map<String, Object> properties = (Map<String, Object>) mappings.get("properties");
			if (properties != null) {
				names.addAll(properties.keySet());
			}
		}
		return names;
	}

	/** Merges the document into the one with the given id, or adds it. */
	public void upsert(String index, String type, String id, Map<String, Object> doc) {
		Map<String, Object> body = new LinkedHashMap<>();
		// No dotted-field map is passed here, so every dot is replaced by storedName alone.
		body.put("doc", storedDocument(doc, null));
		body.put("doc_as_upsert", true);
		// doc_as_upsert inserts the doc when the id is absent, and refresh=true makes the change
		// visible to the next search.
		call("POST", "/" + index + "/_update/" + id + "?refresh=true", body);
	}

	@SuppressWarnings("unchecked")
	public BulkResponse bulk(CreateRequest request) {
		// The bulk body is newline-delimited JSON. Each action gets an action line, and index and
		// update actions also get a source line; every line ends with a newline, as the bulk API
		// requires.
		StringBuilder lines = new StringBuilder();
		for (Map<String, Object> record : request.getRecords()) {
			Map<String, Object> target = new LinkedHashMap<>();
			target.put("_index", request.getIndex());
			// Without a primary key, or when a record lacks its value, no _id is sent; for an
			// index action Elasticsearch then chooses the id.
			Object key = request.getPrimaryKey() == null ? null : record.get(request.getPrimaryKey());
			if (key != null) {
				target.put("_id", key.toString());
			}
			Map<String, Object> document = storedDocument(record, request.getDotFieldsMap());
			// The mode is compared as an exact, case-sensitive string, so any unrecognized or
			// differently cased name falls to default and writes the whole record.
			switch (request.getMode()) {
			case "DELETE":
				lines.append(json(Collections.singletonMap("delete", target))).append('\n');
				break;
			case "UPDATE_OR_APPEND":
				Map<String, Object> update = new LinkedHashMap<>();
				update.put("doc", document);
				update.put("doc_as_upsert", true);
				lines.append(json(Collections.singletonMap("update", target))).append('\n');
				lines.append(json(update)).append('\n');
				break;
			default:
				lines.append(json(Collections.singletonMap("index", target))).append('\n');
				lines.append(json(document)).append('\n');
			}
		}
		List<BulkItemResponse> items = new ArrayList<>();
		// The answer's items follow request order, one per action, so position i is the record's
		// position in getRecords().
		List<Object> results = (List<Object>) call("POST", "/_bulk?refresh=true", lines.toString()).get("items");
		for (int i = 0; i < results.size(); i++) {
			// Each item is a one-key map named after its action (index, update or delete), and its
			// single value holds the status, the _id and any error.
			Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) results.get(i)).values().iterator().next();
			Map<String, Object> error = (Map<String, Object>) result.get("error");
			// A failure becomes "type: reason". A success gets an empty string, which
			// BulkItemResponse.isFailed reads as no failure.
			String failure = error == null ? "" : error.get("type") + ": " + error.get("reason");
			Object id = result.get("_id");
			items.add(new BulkItemResponse(i, id == null ? null : id.toString(), ((Number) result.get("status")).intValue(), failure));
		}
		return new BulkResponse(items);
	}

	private static Map<String, Object> storedDocument(Map<String, Object> record, Map<String, String> dotToHash) {
		Map<String, Object> document = new LinkedHashMap<>();
		// A name found in dotToHash takes its mapped stored name, and any other name has its dots
		// replaced, so "addr.city" becomes "addr"+marker+"city". Values pass through unchanged.
		record.forEach((name, value) -> document.put(
				dotToHash != null && dotToHash.containsKey(name) ? dotToHash.get(name) : storedName(name), value));
		return document;
	}

	private static String storedName(String fieldName) {
		return fieldName.replace(".", DOT_REPLACEMENT);
	}

	/**
	 * Runs the search. A scrolling search skips the hits before "from" itself, as a scroll context
	 * does not take "from".
	 */
	public SearchResults search(SearchRequest request) {
		Map<String, String> hashToDot = request.getDotFieldsMap();
		Map<String, Object> body = new LinkedHashMap<>(request.getSearch().toMap());
		// Without track_total_hits, Elasticsearch 7 caps the reported total at 10000; setting it
		// to true makes the total exact.
		body.put("track_total_hits", true);
		int skip = 0;
		String endpoint = "/" + request.getIndex() + "/_search";
		// A scroll context does not take "from", so the offset is removed from the body and
		// skipped on this side, in the loop below.
		if (request.isScroll()) {
			skip = request.getSearch().getFrom();
			body.remove("from");
			endpoint += "?scroll=" + SCROLL_KEEP_ALIVE;
		}
		String query = json(body);
		if (hashToDot != null) {
			for (Map.Entry<String, String> field : hashToDot.entrySet()) {
				// The map's keys are stored names and its values are dotted names. Every quoted
				// string in the JSON equal to a dotted name, whether a field name or not, is
				// replaced by its stored name.
				query = query.replace("\"" + field.getValue() + "\"", "\"" + field.getKey() + "\"");
			}
		}
		// For a scroll, toResults also registers hashToDot under the returned scroll id, so later
		// pages are renamed back as well.
		SearchResults results = toResults(call("POST", endpoint, query), hashToDot);
		if (skip == 0) {
			return results;
		}
		// The first page is filled up to the page size again, as the pages are read in full.
		List<Map<String, String>> hits = new ArrayList<>();
		String scrollId = results.getScrollId();
		List<Map<String, String>> page = results.getCandidates();
		while (!page.isEmpty()) {
			// Example: from 25, size 10, so pages of 10 hits. Page one skips all 10, leaving skip
			// at 15. Page two skips 10, leaving 5. Page three skips 5 and keeps 5. That is still
			// under 10, so page four adds 10, and the loop stops with 15 hits. An empty page ends
			// the loop early with whatever was gathered.
			int skipped = Math.min(skip, page.size());
			skip -= skipped;
			hits.addAll(page.subList(skipped, page.size()));
			if (hits.size() >= request.getSearch().getSize()) {
				break;
			}
			// Each page can carry a new scroll id, and the latest one is what the caller continues
			// from.
			SearchResults next = getScrollData(scrollId);
			scrollId = next.getScrollId();
			page = next.getCandidates();
		}
		// The total comes from the first response, and the scroll id returned is the one to pass
		// to getScrollData next.
		return new SearchResults(hits, results.getTotalHits(), scrollId);
	}

	/** The next page of a scrolling search. */
	public SearchResults getScrollData(String scrollId) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("scroll", SCROLL_KEEP_ALIVE);
		body.put("scroll_id", scrollId);
		// The field map is removed under the old id and, through toResults, put back under the id
		// in this answer, so it follows the scroll from page to page. An id with no map gives
		// null, and field names stay as stored.
		return toResults(call("POST", "/_search/scroll", body), scrollDotFields.remove(scrollId));
	}

	public void clearScroll(String scrollId) {
		// The field map is dropped before the request, so it is gone even if clearing the scroll
		// fails.
		scrollDotFields.remove(scrollId);
		call("DELETE", "/_search/scroll", Collections.singletonMap("scroll_id", Collections.singletonList(scrollId)));
	}

	@SuppressWarnings("unchecked")
	private SearchResults toResults(Map<String, Object> response, Map<String, String> hashToDot) {
		Map<String, Object> hits = (Map<String, Object>) response.get("hits");
		// Elasticsearch 7 gives the total as an object, and the count is read from its "value".
		long total = ((Number) ((Map<String, Object>) hits.get("total")).get("value")).longValue();
		List<Map<String, String>> candidates = new ArrayList<>();
		for (Object hit : (List<Object>) hits.get("hits")) {
			// Each source field is renamed to its dotted name when the map has it, and its value
			// is turned into text with toString; null values stay null.
			Map<String, String> candidate = new LinkedHashMap<>();
			((Map<String, Object>) ((Map<String, Object>) hit).get("_source")).forEach((name, value) -> candidate.put(
					hashToDot != null && hashToDot.containsKey(name) ? hashToDot.get(name) : name,
					value == null ? null : value.toString()));
			candidates.add(candidate);
		}
		String scrollId = (String) response.get("_scroll_id");
		// Only a scroll answer carries _scroll_id, and the map is kept only when there is a map to
		// keep.
		if (scrollId != null && hashToDot != null) {
			scrollDotFields.put(scrollId, hashToDot);
		}
		return new SearchResults(candidates, total, scrollId);
	}

	public boolean repoExists(String repository) {
		// A missing repository answers with an error status, which status() returns, so this
		// yields false.
		return status("GET", "/_snapshot/" + repository) == 200;
	}

	public void createSnapshotRepo(String repository, String location, String type) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("type", type);
		body.put("settings", Collections.singletonMap("location", location));
		call("PUT", "/_snapshot/" + repository, body);
	}

	public void createSnapshot(String repository, String snapshot, String index, Boolean includeGlobalState) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("indices", index);
		// The parameter is a Boolean, so a null value is written as JSON null.
		body.put("include_global_state", includeGlobalState);
		// wait_for_completion=true makes the call return only after the snapshot has finished.
		call("PUT", "/_snapshot/" + repository + "/" + snapshot + "?wait_for_completion=true", body);
	}

	public void restoreSnapshot(String repository, String snapshot, String index, boolean waitForCompletion) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("indices", index);
		// Only the named indices are restored, never the cluster-wide state.
		body.put("include_global_state", false);
		call("POST", "/_snapshot/" + repository + "/" + snapshot + "/_restore?wait_for_completion=" + waitForCompletion, body);
	}

	public void deleteSnapshot(String repository, String snapshot) {
		call("DELETE", "/_snapshot/" + repository + "/" + snapshot, null);
	}

	/** Each snapshot's details as Elasticsearch gives them. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map> getSnapshots(String repository) {
		// _all lists every snapshot of the repository under "snapshots".
		return (List<Map>) call("GET", "/_snapshot/" + repository + "/_all", null).get("snapshots");
	}

	/** The snapshot's details, or null when the repository has no such snapshot. */
	@SuppressWarnings("rawtypes")
	public Map getSnapshot(String repository, String snapshot) {
		List<Map> snapshots;
		try {
			snapshots = (List<Map>) call("GET", "/_snapshot/" + repository + "/" + snapshot, null).get("snapshots");
		} catch (ClientException e) {
			// call() wraps the ResponseException raised by an error status, so the status is read
			// from the cause. Only 404 means no such snapshot; any other failure is rethrown.
			if (e.getCause() instanceof ResponseException
					&& ((ResponseException) e.getCause()).getResponse().getStatusLine().getStatusCode() == 404) {
				return null;
			}
			throw e;
		}
		// An empty list is also treated as no snapshot; otherwise the first entry is returned.
		return snapshots.isEmpty() ? null : snapshots.get(0);
	}

	/** The recovery of each index's shards, restores from snapshots among them. */
	@SuppressWarnings("rawtypes")
	public Map getRestoreStatus() {
		return call("GET", "/_recovery", null);
	}

	private int status(String method, String endpoint) {
		try {
			// Statuses are answers here: the code of a ResponseException raised for an error
			// status is returned, and only other I/O failures become ClientException.
			return restClient.performRequest(new Request(method, endpoint)).getStatusLine().getStatusCode();
		} catch (ResponseException e) {
			return e.getResponse().getStatusLine().getStatusCode();
		} catch (IOException e) {
			throw new ClientException("Elasticsearch did not answer " + method + " " + endpoint + ": " + e.getMessage(), e);
		}
	}

	/** The body is a JSON string or an object written as JSON; the answer is read as a JSON object. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> call(String method, String endpoint, Object body) {
		Request request = new Request(method, endpoint);
		if (body != null) {
			// A String body is sent as is, which lets bulk send newline-delimited JSON and search
			// send its rewritten JSON. Any other body is serialized by json().
			request.setJsonEntity(body instanceof String ? (String) body : json(body));
		}
		try {
			Response response = restClient.performRequest(request);
			// An answer without a body yields an empty map, so callers' get() returns null instead
			// of failing on a parse.
			if (response.getEntity() == null) {
				return new LinkedHashMap<>();
			}
			// try-with-resources closes the response stream even when parsing fails.
			try (InputStream content = response.getEntity().getContent()) {
				return mapper.readValue(content, LinkedHashMap.class);
			}
		} catch (IOException e) {
			throw new ClientException("Elasticsearch call " + method + " " + endpoint + " failed: " + e.getMessage(), e);
		}
	}

	private String json(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new ClientException("Cannot write JSON: " + e.getMessage(), e);
		}
	}
}
