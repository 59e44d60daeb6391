package com.pb.spectrum.component.index;

import java.util.Map;

/**
 * This class provides the way to create the index. It contains methods to add, update , remove
 * or delete indexes.
 *
 */
public interface IndexBuilder{
	/**
	 * Returns the index provider
	 */
	 public String getIndexProviderName();
	 public String getIndexName();


	 /**
	 * Sets the number of documents after which pending changes are committed
	 */
	public void setIndexCommitSize(int batchSize);

	
	/**
	 * Checks if the index builder has been configured.
	 */
	public boolean isIndexBuilderConfigured() throws IndexerException;

	/**
	 * Keys of the map are index property names, mapped to the values to write.
	 */
	public void addIndex(Map<String, Object> indexPropertyToValue) throws IndexerException;


	/**
	 * When isFlushBeforeUpdate is true, pending changes are meant to be flushed before the update
	 * is applied.
	 */
	public void updateIndex(Map<String, Object> indexPropertyToValue, boolean isFlushBeforeUpdate) throws IndexerException;

	public void closeIndex() throws IndexerException;



	public void deleteIndex() throws IndexerException;

	/**
	 * Removes the entries whose delete flag matches the given value, rather than the whole index.
	 */
	public void deleteIndexEntries(final String deleteFlagValue) throws IndexerException;



	/**
	 *  Rolls back the changes that are not yet committed
 	 */
	public void rollbackIndex() throws IndexerException;


	/**
	 * This will remove the document of the ID which is to be found in the indexPropertyToValue
	 * Map
	 */
	public void removeIndex(Map<String, Object> indexPropertyToValue) throws IndexerException;


	/**
	 * This will optimize the specified index.
	 */

	public void optimizeIndex() throws IndexerException;
	
	/**
	 * This will set the error handler to handle commit error
	 */
	public void setCommitErrorHandler(CommitErrorHandler commitErrorHandler);
}
