/*
 * An index event that asks a pool manager to dispose the non-NRT instance for the event's index
 * name.
 */
package com.pb.spectrum.component.index;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Index event that disposes the non-NRT instance of an index.
 */
public class DeleteIndexEvent extends IndexEvent {
	private static Log log = LogFactory.getLog(DeleteIndexEvent.class);

	public DeleteIndexEvent() {
	}

	public DeleteIndexEvent(String indexName) {
		super(indexName);
	}


	public void deleteIndexEntries(IndexPoolableObjectManager indexPoolableObjectManager) {
		   try {
			   indexPoolableObjectManager.disposeLuceneNonNRTInstance(this.getIndexName());
			} catch (IndexerException e) {
				// Failures are logged with the index name and swallowed, so callers never see an
				// exception.
				log.error("Exception occurred for index :"+this.getIndexName(), e);
			}
	}
}
