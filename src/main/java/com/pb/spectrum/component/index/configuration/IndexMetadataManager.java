package com.pb.spectrum.component.index.configuration;

import java.util.Collection;

/**
 * Listing operations are declared here, not on the remotely annotated IndexMetadataProvider.
 */
public interface IndexMetadataManager extends IndexMetadataProvider {

	 /**
	  * @return the collection of all index metadata.
	  */
	 Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataException;
	 
	 /**
	  * @return the collection of all index metadata names
	  * @throws IndexMetadataException
	  */
	 Collection<String> listIndexNames() throws IndexMetadataException;


 
 }
