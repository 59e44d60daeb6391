/*
 * Exposes the index metadata operations as a JAX-WS web service, with
 * IndexMetadataConfigurationManagerService as the endpoint interface. Each method passes its
 * arguments straight to the injected IndexMetadataManager and returns its result. Validation,
 * storage and errors therefore all come from that manager, and an IndexMetadataException reaches
 * the caller unchanged. The manager must be set through setIndexMetadataManager before any call.
 */
package com.pb.spectrum.component.index.configuration.impl;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataConfigurationManagerService;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;

import java.util.Collection;

import javax.jws.WebService;

/**
 * WebService capabilities are exposed for IndexMetadataManager.
 *
 */
@Manager
@WebService(serviceName = "IndexMetadataConfigurationManagerService", endpointInterface = "com.pb.spectrum.component.index.configuration.IndexMetadataConfigurationManagerService")
public class IndexMetadataConfigurationManagerServiceImpl implements IndexMetadataConfigurationManagerService {
	
	/**
	 * Set by injection; every operation below depends on it.
	 */
	private IndexMetadataManager indexMetadataManager;
	
	public void setIndexMetadataManager(IndexMetadataManager indexMetadataManager){
		this.indexMetadataManager = indexMetadataManager;
	}
	
	@Override
	public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata)
			throws IndexMetadataException {		
		return indexMetadataManager.createIndexMetadata(indexMetadata);
	}

	@Override
	public void updateIndexMetadata(IndexMetadata indexMetadata)
			throws IndexMetadataException {
		indexMetadataManager.updateIndexMetadata(indexMetadata);		
	}

	@Override
	public void deleteIndexAndMetadata(String name)
			throws IndexMetadataException {
		indexMetadataManager.deleteIndexAndMetadata(name);		
	}

	@Override
	public Collection<IndexMetadata> listIndexMetadata()
			throws IndexMetadataException {		
		return indexMetadataManager.listIndexMetadata();
	}

	@Override
	public Collection<String> listIndexNames() throws IndexMetadataException {
		return indexMetadataManager.listIndexNames();		
	}

	@Override
	public IndexMetadata getIndexMetadata(String indexName)
			throws IndexMetadataException {
		return indexMetadataManager.getIndexMetadata(indexName);
	}

}
