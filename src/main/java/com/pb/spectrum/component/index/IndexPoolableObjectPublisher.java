/*
 * Declares the pool calls that the annotation binds to the IndexPoolableObjectManager bean: remove
 * and dispose an engine, dispose a cluster-mode Lucene engine, and optimize and commit an index.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

@RemoteManager(beanName = "IndexPoolableObjectManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface IndexPoolableObjectPublisher {
	void removeIndexEngineInstanceFromPool(String indexName) throws IndexerException;
	void disposeLuceneNonNRTInstance(String indexName) throws IndexerException ;
	void optimizeAndCommit(String indexName, String indexProvider, IndexMetadata indexMetadata);
}
