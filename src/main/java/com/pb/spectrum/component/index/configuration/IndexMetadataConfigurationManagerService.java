package com.pb.spectrum.component.index.configuration;

import java.util.Collection;

import javax.jws.WebService;

/**
 * Web service view of index metadata. Here deleteIndexAndMetadata returns nothing, while
 * IndexMetadataProvider's version returns an int code.
 */
@WebService
public interface IndexMetadataConfigurationManagerService{


	/**
	 * @return the collection of all index metadata.
	 */
	Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataException;

   
    /**
     * @return the collection of all index metadata names
     */
    Collection<String> listIndexNames() throws IndexMetadataException;

    IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;
	
	void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;

	IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataException;

	void deleteIndexAndMetadata(String indexName) throws IndexMetadataException;
}
