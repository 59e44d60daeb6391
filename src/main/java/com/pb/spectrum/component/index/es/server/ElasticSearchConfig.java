/*
 * Holds Elasticsearch index and search settings in static fields with built-in defaults.
 * initializeConfig reads two properties files from the searchindex modules directory and
 * overwrites those fields, and the static getters return defaults until it runs. Both files are
 * opened before either is loaded, so if either cannot be opened the error is logged and every
 * setting keeps its default.
 */
package com.pb.spectrum.component.index.es.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ElasticSearchConfig
{
	private static final Log log = LogFactory.getLog(ElasticSearchConfig.class);


	private static final String MODULE_NAME = "searchindex";
	private static final String ES_OVERRIDE_PROP = "es-container.properties";
	private static final String ES_SEARCH_PROP = "es-search-config.properties";
	/**
	 * Computed once at class load from a system property; if the property is unset the path starts
	 * with the text "null".
	 */
	private static final String modulesDir = System.getProperty("g1.server.modules.dir") + "/" + MODULE_NAME;

	private static boolean indexProviderDefault = false;
	private static int numberOfReplicas = 1;
	private static int numberOfShards = 1;
	private static String searchType="dfs_query_then_fetch";
	private static String queryType="simple";
	private static int maxResultsWindow = 999999; // Default settings



	public static int getNumberOfReplicas() {
		return numberOfReplicas;
	}

	public static int getNumberOfShards() {
		return numberOfShards;
	}

	public static boolean isIndexProviderDefault() {
		return indexProviderDefault;
	}

	public static String getSearchType() {
		return searchType;
	}

	public static String getQueryType() {
		return queryType;
	}


	public static int getMaxResultsWindow() {
		return maxResultsWindow;
	}

	public void initializeConfig()
	{
		String esServerConfig = modulesDir + "/" + ES_OVERRIDE_PROP;
		String esSearchConfig = modulesDir + "/" + ES_SEARCH_PROP;

		log.info("Loading ES config from : " + esServerConfig);
		log.info("Loading ES config from : " + esSearchConfig);

		Properties prop = new Properties();
		Properties searchProp = new Properties();
		InputStream input = null;
		InputStream searchInput = null;
		try {
			input = new FileInputStream(esServerConfig);
			searchInput = new FileInputStream(esSearchConfig);

			prop.load(input);
			searchProp.load(searchInput);
			// Any non-blank value other than "false" in any case counts as true. A missing
			// property sets false even if an earlier load set true.
			indexProviderDefault = getBooleanValue(prop, "index.provider.lucene");
			// A missing value reaches Integer.valueOf as null and throws NumberFormatException, so
			// it falls back to the current value, as does non-numeric text such as "two".
			numberOfReplicas = getIntegerValue(prop, "es.index.default_number_of_replicas", numberOfReplicas);
			numberOfShards = getIntegerValue(prop, "es.index.default_number_of_shards", numberOfShards);
			maxResultsWindow = getIntegerValue(prop,"es.index.max_result_window", maxResultsWindow);
			// Blank or missing values keep the current setting, and surrounding whitespace is
			// trimmed.
			queryType = getNonNullValue(searchProp, "es.query.type", queryType);
			searchType = getNonNullValue(searchProp, "es.search.type", searchType);

		} catch (IOException ex) {
			// Only IOException is caught here; anything else thrown while loading propagates after
			// the streams are closed.
			log.error("Can't able to load config file: " + esServerConfig, ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {

				}
			}
			if (searchInput != null) {
				try {
					searchInput.close();
				} catch (IOException e) {

				}
			}

		}
	}

	private boolean getBooleanValue(Properties prop, String propName)
	{

		String propValue = prop.getProperty(propName) != null ? prop.getProperty(propName).trim() : prop.getProperty(propName);
		if (propValue != null && !propValue.isEmpty() && !propValue.equalsIgnoreCase("false")) {
			return true;
		} else {
			return false;
		}
	}

	private int getIntegerValue(Properties prop, String propName, int defaultValue) {
		String propValue = prop.getProperty(propName) != null ? prop.getProperty(propName).trim() : prop.getProperty(propName);
		try {
			return Integer.valueOf(propValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private String getNonNullValue(Properties prop, String propName, String defaultValue) {
		String value = prop.getProperty(propName);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		return !value.isEmpty() ? value : defaultValue;
	}
}
