/*
 * Remote contract for changing index state: replacing a pooled engine instance, refreshing its
 * searcher, dropping its entries and updating an Elasticsearch mapping. It uses the same bean name
 * as IndexRuntimeProvider but sets no node filter; async is false.
 */
package com.pb.spectrum.component.index.runtime;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

@RemoteManager(beanName = "IndexRuntimeManager", destinationType = MessageType.PointToPoint, async = false)
public interface IndexRuntimePublisher {

    public void updateEngineInstance(String indexName, IndexMetadata indexMetadata)
            throws IndexRuntimeException;

    public void refreshSearcherManager(String indexName)
            throws IndexerException;

    public void deleteIndexEntries(String indexName);

    public Boolean updateElasticMapping(IndexMetadata indexMetadata, IndexMetadata storedIndexMeta);

}
