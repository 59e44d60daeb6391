/*
 * Declares the index-delete call that the annotation binds to the IndexPoolableObjectManager bean,
 * with Runtime nodes, point-to-point messages and async false.
 */
package com.pb.spectrum.component.index;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

@RemoteManager(beanName = "IndexPoolableObjectManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface IndexPoolableObjectProvider {
	void disposeAndDeleteIndex(IndexMetadata indexMetadata) throws IndexerException;
}
