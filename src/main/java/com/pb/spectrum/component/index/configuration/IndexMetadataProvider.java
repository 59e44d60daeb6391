/*
 * Remote-callable operations on index metadata: create, update, fetch by name, and three deletions
 * covering index plus metadata, metadata alone or index alone. Calls are synchronous and
 * point-to-point, routed to configuration nodes, and only the combined deletion returns an int
 * code.
 */
package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

@RemoteManager(beanName = "IndexMetadataManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface IndexMetadataProvider{

	IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;
	
	void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataException;

	IndexMetadata getIndexMetadata(String indexName) throws IndexMetadataException;

	int deleteIndexAndMetadata(String indexName) throws IndexMetadataException;

	void deleteMetadata(String indexName) throws IndexMetadataException;

	void deleteIndex(String indexName) throws IndexMetadataException;
}
