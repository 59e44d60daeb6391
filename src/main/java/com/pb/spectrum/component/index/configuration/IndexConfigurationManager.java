/*
 * Management view of the shared index configuration. It extends the remotely callable directory
 * getters with setters for batch size, base and backup directories and per-index chunk size, plus
 * backup disabling, index deletion, reset to defaults and index listing. Only listIndex declares
 * IndexMetadataException; the rest declare IndexConfigurationException.
 */
package com.pb.spectrum.component.index.configuration;

import java.util.Collection;

public interface IndexConfigurationManager extends IndexConfigurationProvider {

	public void setBatchSize(int batchSize) throws IndexConfigurationException;

	public int getBatchSize() throws IndexConfigurationException;

	public boolean isIndexBackupEnable() throws IndexConfigurationException;
	
	public void setIndexBaseDirPath(String indexBaseDirPath)
			throws IndexConfigurationException;
	
	public void setIndexBackupDirPath(String indexBackupDirPath)
			throws IndexConfigurationException;

	public void setDefaultConfiguration() throws IndexConfigurationException;

	void deleteIndex(String indexName) throws IndexConfigurationException;

	void setIndexChunkSize(String indexName, int size) throws IndexConfigurationException;

	int getIndexChunkSize(String indexName) throws IndexConfigurationException;

	void disableIndexBackup() throws IndexConfigurationException;

	public Collection<IndexMetaDataSummary> listIndex() throws IndexMetadataException;
}
