/*
 * Checks that the settings read at startup are the ones shipped with the module, for both
 * Elasticsearch and the index instance pool.
 */
package com.pb.spectrum.component.index;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.component.index.es.server.ElasticSearchConfig;
import org.junit.Test;

/** The settings files shipped with the module are the ones read. */
public class ShippedSettingsTest {

	@Test
	public void elasticsearchSettingsComeFromTheModulesDir() {
		// initializeConfig loads the settings into static state, which the getters below then
		// read.
		new ElasticSearchConfig().initializeConfig();
		assertEquals(0, ElasticSearchConfig.getNumberOfReplicas());
		assertEquals(false, ElasticSearchConfig.isIndexProviderDefault());
		assertEquals("simple", ElasticSearchConfig.getQueryType());
	}

	@Test
	public void poolSettingsComeFromIndexPoolProperties() throws Exception {
		// The pool's maxActive must be 10, as set in the shipped index pool properties.
		assertEquals(10, IndexInstancePoolConfig.createConfig().maxActive);
	}
}
