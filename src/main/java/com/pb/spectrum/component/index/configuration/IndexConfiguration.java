package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;

/**
 * All instances share the fixed id ID, so there is a single configuration identity rather than one
 * per caller.
 */
@NodeEntity(name = "amm_index_configuration")
public class IndexConfiguration {

	public static final String ID = "STP_INDEX_ID";

	@Id
	protected String id = ID;

	@Property
	protected int batchSize = LuceneConstants.DEFAULT_COMMIT_SIZE;

	@Property
	protected String indexBaseDirPath = LuceneConstants.defaultIndexDir;

	@Property
	protected String indexBackupDirPath = LuceneConstants.defaultBackupIndexDir;

	@Property
	protected boolean isIndexBackupEnable = false;

	/**
	 * Defaults to LuceneConstants.DEFAULT_MAX_CHUNK_SIZE; setDiskChunkSize documents the unit as
	 * bytes.
	 */
	@Property
	private int diskChunkSize = LuceneConstants.DEFAULT_MAX_CHUNK_SIZE;

	public IndexConfiguration() {
	}

	/**
	 * constructor overloaded for initialisation
	 * 
	 * @param batchSize
	 * @param indexBaseDirPath
	 */
	public IndexConfiguration(int batchSize, String indexBaseDirPath) {
		id = ID;
		this.batchSize = batchSize;
		this.indexBaseDirPath = indexBaseDirPath;
	}

	/**
	 * Get data insertion batch size.
	 * 
	 * */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * Set data insertion batch size.
	 * 
	 * */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * Get index base directory. Defaults to LuceneConstants.defaultIndexDir.
	 * 
	 * */
	public String getIndexBaseDirPath() {
		return indexBaseDirPath;
	}

	public void setIndexBaseDirPath(String indexBaseDirPath) {
		this.indexBaseDirPath = indexBaseDirPath;
	}

	/**
	 * Get index backup directory. Defaults to
	 * LuceneConstants.defaultBackupIndexDir.
	 * 
	 * */
	public String getIndexBackupDirPath() {
		return indexBackupDirPath;
	}

	public void setIndexBackupDirPath(String indexBackupDirPath) {
		this.indexBackupDirPath = indexBackupDirPath;
	}

	public boolean isIndexBackupEnable() {
		return isIndexBackupEnable;
	}

	public void setIndexBackupEnable(boolean isIndexBackupEnable) {
		this.isIndexBackupEnable = isIndexBackupEnable;
	}

	public int getDiskChunkSize() {
		return diskChunkSize;
	}

	/**
	 * Sets the maximum chunk size for all index directories.
	 * 
	 * @param diskChunkSize
	 *            the new disk chunk size, in bytes.
	 * 
	 */
	public void setDiskChunkSize(int diskChunkSize) {
		this.diskChunkSize = diskChunkSize;
	}

}
