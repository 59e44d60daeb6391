/*
 * Remote contract for summarising indexes from their metadata. The annotation sets the bean name
 * IndexRuntimeManager, the node filter Runtime, a point-to-point destination and async false.
 * IndexRuntimeManagerImpl implements it together with IndexRuntimePublisher.
 */
package com.pb.spectrum.component.index.runtime;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.configuration.IndexMetaDataSummary;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;

import java.util.Collection;

@RemoteManager(beanName = "IndexRuntimeManager",nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface IndexRuntimeProvider {

	public Collection<IndexMetaDataSummary> listIndex(Collection<IndexMetadata> indexMetadata) throws IndexMetadataException;

}
