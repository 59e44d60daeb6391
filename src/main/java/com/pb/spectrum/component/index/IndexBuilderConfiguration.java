package com.pb.spectrum.component.index;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is having the members that would be used for configuration of the IndexBuilder classes
 */

@XmlRootElement
@XmlType(name="IndexBuilderConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexBuilderConfiguration implements Serializable{

	@Id
	protected String indexName; 
	@XmlElementWrapper
	@Property
	protected List<IndexField> indexFields;
	@Property
	protected String analyzerName = "Standard";
	@Property
	protected int persistenceModel = 1;
	@Property
	protected String indexDirPath = LuceneConstants.defaultIndexDir;
	@Property
	protected boolean isUpdate = false;
	@Property
	protected String primaryKey = null;
	@Property
	protected boolean updateBlankFields = false;
	@Property
	private int diskChunkSize = LuceneConstants.DEFAULT_MAX_CHUNK_SIZE;
	@Property
	private boolean isBatchCommit = false;
	@Property
	private int batchSize = LuceneConstants.DEFAULT_COMMIT_SIZE;
	@Property
	protected IndexWriteMode indexWriteMode = IndexWriteMode.OVERWRITE;
	
	@Property
	private boolean isBackupEnable =false;
	
	@Property
	private String indexBackupDirPath;
	
	public boolean isBackupFlag() {
		return isBackupEnable;
	}
	public void setBackupFlag(boolean backupFlag) {
		this.isBackupEnable = backupFlag;
	}
	public String getIndexBackupDirPath() {
		return indexBackupDirPath;
	}
	public void setIndexBackupDirPath(String indexBackupDirPath) {
		this.indexBackupDirPath = indexBackupDirPath;
	}
	
	public IndexBuilderConfiguration(){

	}

	/**
	 * A null or blank directory path keeps the default index directory instead of overwriting it.
	 */
	public IndexBuilderConfiguration(String indexName,List<IndexField> indexFields, String analyzerName,
			int persistenceModel, String indexDirPath, IndexWriteMode indexWriteMode){
		this.indexName = indexName;
		this.indexFields = indexFields;
		this.analyzerName = analyzerName;
		this.persistenceModel = persistenceModel;
		this.indexWriteMode = indexWriteMode;
		if (indexDirPath != null && indexDirPath.trim().length() > 0)
		{
			this.indexDirPath = indexDirPath;
		}
	}

	public IndexBuilderConfiguration(String indexName,List<IndexField> indexFields, String analyzerName,
			int persistenceModel, String indexDirPath, IndexWriteMode indexWriteMode, String primaryKey){
		this(indexName, indexFields, analyzerName, persistenceModel,indexDirPath, indexWriteMode);
		this.primaryKey = primaryKey;
	}

	/**
	 * Copies the field list reference, not its elements, so both configurations share one list.
	 */
	public  IndexBuilderConfiguration(final IndexBuilderConfiguration config){
		this.indexName = config.getIndexName();
		this.indexFields = config.getIndexFields();
		this.analyzerName = config.getAnalyzerName();
		this.persistenceModel = config.getPersistenceModel();
		this.isUpdate = config.isUpdate();
		this.indexDirPath = config.getIndexDirPath();
		this.indexBackupDirPath = config.getIndexBackupDirPath();
		this.isBackupEnable = config.isBackupFlag();
		this.indexWriteMode = config.getIndexWriteMode();
		this.primaryKey = config.getPrimaryKey();
		this.isBatchCommit = config.isBatchCommit();
		this.updateBlankFields = config.isUpdateBlankFields();
		// As in the builder, sizes below 1 fall back to the default commit size and chunk size.
		this.batchSize = (config.getBatchSize() < 1) ? LuceneConstants.DEFAULT_COMMIT_SIZE : config.getBatchSize();
		this.diskChunkSize = (config.getDiskChunkSize() < 1) ? LuceneConstants.DEFAULT_MAX_CHUNK_SIZE : config.getDiskChunkSize();

	}

	/**
	 * @return the indexName
	 */
	public String getIndexName() {
		return indexName;
	}
	/**
	 * @param indexName the indexName to set
	 */
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * @return the indexFields
	 */
	public List<IndexField> getIndexFields() {
		return indexFields;
	}
	/**
	 * @param indexFields the indexFields to set
	 */
	public void setIndexFields(List<IndexField> indexFields) {
		this.indexFields = indexFields;
	}
	/**
	 * @return the index field names of the indexFields
	 */
	public List<String> getIndexFieldNames() {
		// Throws NullPointerException when indexFields is null, because the list is iterated
		// without a check.
		List<String> indexFieldNames = new ArrayList<String>();
		for(IndexField indexField : indexFields){
			indexFieldNames.add(indexField.getIndexFieldName());
		}
		return indexFieldNames;
	}

	/**
	 * @return the analyzerName
	 */
	public String getAnalyzerName() {
		return analyzerName;
	}

	/**
	 * @param analyzerName the analyzerName to set
	 */
	public void setAnalyzerName(String analyzerName) {
		this.analyzerName = analyzerName;
	}

	/**
	 * @return the persistenceModel
	 */
	public int getPersistenceModel() {
		return persistenceModel;
	}

	/**
	 * @param persistenceModel the persistenceModel to set
	 */
	public void setPersistenceModel(int persistenceModel) {
		this.persistenceModel = persistenceModel;
	}

	/**
	 * @return the indexDirPath
	 */
	public String getIndexDirPath() {
		return indexDirPath;
	}

	/**
	 * @param indexDirPath the indexDirPath to set
	 */
	public void setIndexDirPath(String indexDirPath) {
		this.indexDirPath = indexDirPath;
	}

	/**
	 * @return the isUpdate
	 */
	public boolean isUpdate() {
		return isUpdate;
	}

	/**
	 * @param isUpdate the isUpdate to set
	 */
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	/**
	 * @return the primaryKey
	 */
	public String getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * @param primaryKey the primaryKey to set
	 */
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * @return the indexWriteMode
	 */
	public IndexWriteMode getIndexWriteMode() {
		return indexWriteMode;
	}

	/**
	 * @param indexWriteMode the indexWriteMode to set
	 */
	public void setIndexWriteMode(IndexWriteMode indexWriteMode) {
		this.indexWriteMode = indexWriteMode;
	}

	/**
	 * @return the updateBlankFields
	 */
	public boolean isUpdateBlankFields() {
		return updateBlankFields;
	}

	/**
	 * @param updateBlankFields the updateBlankFields to set
	 */
	public void setUpdateBlankFields(boolean updateBlankFields) {
		this.updateBlankFields = updateBlankFields;
	}

	/**
	 * @return the diskChunkSize
	 */
	public int getDiskChunkSize() {
		return diskChunkSize;
	}

	/**
	 * @param diskChunkSize the diskChunkSize to set
	 */
	public void setDiskChunkSize(int diskChunkSize) {
		this.diskChunkSize = diskChunkSize;
	}

	/**
	 * @return the isBatchCommit
	 */
	public boolean isBatchCommit() {
		return isBatchCommit;
	}

	/**
	 * @param isBatchCommit the isBatchCommit to set
	 */
	public void setBatchCommit(boolean isBatchCommit) {
		this.isBatchCommit = isBatchCommit;
	}

	/**
	 * @return the batchSize
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * @param batchSize the batchSize to set
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Covers only the directory, fields, name and persistence model. Every field that equals
		// compares beyond these only narrows equality, so equal objects still hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
		+ ((indexDirPath == null) ? 0 : indexDirPath.hashCode());
		result = prime * result
		+ ((indexFields == null) ? 0 : indexFields.hashCode());
		result = prime * result
		+ ((indexName == null) ? 0 : indexName.hashCode());
		result = prime * result + persistenceModel;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IndexBuilderConfiguration other = (IndexBuilderConfiguration) obj;
		// The analyzer name and write mode also count here, though hashCode leaves them out.
		if (analyzerName == null) {
			if (other.analyzerName != null)
				return false;
		} else if (!analyzerName.equals(other.analyzerName))
			return false;
		if (indexDirPath == null) {
			if (other.indexDirPath != null)
				return false;
		} else if (!indexDirPath.equals(other.indexDirPath))
			return false;
		if (indexName == null) {
			if (other.indexName != null)
				return false;
		} else if (!indexName.equals(other.indexName))
			return false;
		if (indexWriteMode != other.indexWriteMode)
			return false;
		if (persistenceModel != other.persistenceModel)
			return false;
		if (indexFields == null) {
			if (other.indexFields != null)
				return false;
		} else if (!indexFields.equals(other.indexFields))
			return false;
		return true;
	}

	/**
	 * Equals method returns true if index directory, index name and persistence model match.
	 */
	public boolean isEqualsWithoutComparingIndexFields(IndexBuilderConfiguration other) {
		if (other == null)
			return false;
		if (indexDirPath == null) {
			if (other.indexDirPath != null)
				return false;
		} else if (!indexDirPath.equals(other.indexDirPath))
			return false;
		if (indexName == null) {
			if (other.indexName != null)
				return false;
		} else if (!indexName.equals(other.indexName))
			return false;

		if (persistenceModel != other.persistenceModel)
			return false;

		return true;
	}

	/**
	 * Checks whether request index fields are subset of existing index fields.<br>
	 * <p> e.g <br>
	 * If there is existing request indexBuffer {@code Index1:name, addr }
	 * <br>
	 * New request for existing index is {@code Index1: name }<br>
	 * Here second request is subset of request indexBuffer that is first request <br><p>
	 * Does not compare non indexed and non stored fields<br>
	 * So if two field list are {@code [indexed,indexed,indexed,stored,non indexed, non stored ]} <br>
	 * and {@code [indexed,indexed,indexed,stored]} for existing and new request then it is consider as same.<p>
	 * <pre>
	 * <b>Also if configuration of existing and new request are not same false is returned.</b>
	 * </pre>
	 * @param configuration
	 * @return true when request is subset of existing configuration.
	 */
	public boolean containsSubsetOfIndexFields(IndexBuilderConfiguration configuration) {
		// Note that this call mutates the argument's field list: fields that are neither analyzed
		// nor stored are removed from it in place.
		if(!isEqualsWithoutComparingIndexFields(configuration) ){
			return false;
		}else{
			List<IndexField> indexFields = configuration.getIndexFields();
			if(indexFields == null || indexFields.size() == 0){
				return false;
			}

			// After pruning, a request holding only unanalyzed, unstored fields ends up empty.
			// containsAll on an empty list is true, so it counts as a subset.
			removeNonIndexedAndNonStoredFields(indexFields);

			// The size check is a quick rejection; containsAll decides the actual subset test.
			// Duplicates in the request can still pass it as long as the sizes allow.
			if(indexFields.size() > this.indexFields.size()){
				return false;
			}else if(this.indexFields.containsAll(indexFields)){
				return true;
			}else {
				return false;
			}
		}
	}




	/**
	 * Checks that if all configuration and index fields are same in both existing and request configuration.<br>
	 * <p>
	 * <b>Also if configuration of existing and new request are not same false is returned.</b>
	 * @param configuration
	 * @return true when both request and existing configuration are identical.
	 */
	public boolean isConfigurationIdentical(IndexBuilderConfiguration configuration) {
		// Unlike the subset check, the request list is compared unpruned, so unanalyzed, unstored
		// fields count here.
		if(!isEqualsWithoutComparingIndexFields(configuration) ){
			return false;
		}else{
			List<IndexField> indexFields = configuration.getIndexFields();
			if(indexFields == null || indexFields.size() == 0){
				return false;
			}if(indexFields.size() > this.indexFields.size()){
				return false;
			}else if(!this.indexFields.containsAll(indexFields)){
				return false;
			}else if(!indexFields.containsAll(this.indexFields)){
				return false;
			}else {
				return true;
			}
		}
	}

	/**
	 * Works on the caller's list directly. removeAll drops every equal occurrence of a field,
	 * duplicates included.
	 */
	private void  removeNonIndexedAndNonStoredFields(List<IndexField> indexFields) {
		List<IndexField> removeList = new ArrayList<IndexField>();
		for(IndexField indexField : indexFields){
			if(!indexField.isAnalyzed() && !indexField.isStored()){
				removeList.add(indexField);
			}
		}
		indexFields.removeAll(removeList);
	}
}
