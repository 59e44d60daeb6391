package com.g1.dcg.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One host for the whole test run, as the platform runs one; and HTTP calls to it. */
public final class Host {
	public static final int HTTP_PORT = 18181;
	public static final int SOAP_PORT = 18182;
	private static SearchIndexHost host;

	public static synchronized SearchIndexHost get() {
		if (host == null) {
			System.setProperty("searchindex.http.port", Integer.toString(HTTP_PORT));
			System.setProperty("searchindex.soap.port", Integer.toString(SOAP_PORT));
			host = new SearchIndexHost();
		}
		return host;
	}

	/** The status code and body of an HTTP call to the host. */
	public static String[] http(String method, String path, String json) throws Exception {
		get();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + HTTP_PORT + path).openConnection();
		connection.setRequestMethod(method);
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (body != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = body.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
		}
		return new String[] { Integer.toString(status), new String(text.toByteArray(), StandardCharsets.UTF_8) };
	}
}
