/*
 * Manages the stored search index settings (commit batch size, base and backup directories, backup
 * flag) and the per-index disk chunk size, and exposes them as JMX operations. The settings live
 * in one IndexConfiguration entity; the chunk size lives in each index's IndexMetadata.
 * initialize() must run first: it registers the entity type and creates the configuration row with
 * defaults if none exists. Setters validate input, change the entity and persist it through the
 * EntityManager. Changes that affect running indexes are first pushed to pooled engine instances
 * through the IndexRuntimePublisher and only then persisted. The backup flag is cached in a field
 * and kept in step with the stored entity.
 */
package com.pb.spectrum.component.index.configuration.impl;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.component.index.IndexPoolableObjectManager;
import com.pb.spectrum.component.index.configuration.IndexConfiguration;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationManager;
import com.pb.spectrum.component.index.configuration.IndexMetaDataSummary;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;
import com.pb.spectrum.component.index.runtime.IndexRuntimeException;
import com.pb.spectrum.component.index.runtime.IndexRuntimeProvider;
import com.pb.spectrum.component.index.runtime.IndexRuntimePublisher;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is responsible in providing all the configuration details about search index.
 */
@ManagedResource(objectName = "com.pb.spectrum.matching.config:manager=SearchIndexConfigurationManager", description = "Search Index Configuration Manager")
public class IndexConfigurationManagerImpl implements
		IndexConfigurationManager {

	private static final Log log = LogFactory
			.getLog(IndexConfigurationManagerImpl.class);
	private EntityManager entityManager;
	private IndexMetadataManager indexMetadataManager;
	/**
	 * Cached copy of the stored backup flag. It is loaded in initializeIndexConfig and updated by
	 * the backup methods, and isIndexBackupEnable returns it without reading storage.
	 */
	private boolean isIndexBackupEnableFlag = false;
	private IndexRuntimeProvider indexRuntimeProvider; 
	private IndexRuntimePublisher indexRuntimePublisher; 
	
	/**
	 * Static, so both values are shared by every instance in the JVM, and a JMX change through the
	 * setters below applies to all of them.
	 */
	public static int maxESExceptionRetryCount = 3; 
	public static int maxESExceptionRetryInterval = 5000;
	
	@ManagedOperation
	public int getMaxESExceptionRetryCount() {
		return maxESExceptionRetryCount;
	}

	@ManagedOperation
	public void setMaxESExceptionRetryCount(int maxESExceptionRetryCount) {
		IndexConfigurationManagerImpl.maxESExceptionRetryCount = maxESExceptionRetryCount;
	}

	@ManagedOperation
	public int getMaxESExceptionRetryInterval() {
		return maxESExceptionRetryInterval;
	}

	@ManagedOperation
	public void setMaxESExceptionRetryInterval(int maxESExceptionRetryInterval) {
		IndexConfigurationManagerImpl.maxESExceptionRetryInterval = maxESExceptionRetryInterval;
	}

	public void setIndexMetadataManager(IndexMetadataManager indexMetadataManager) {
		this.indexMetadataManager = indexMetadataManager;
	}
	
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setIndexRuntimeProvider(IndexRuntimeProvider indexRuntimeProvider) {
		this.indexRuntimeProvider = indexRuntimeProvider;
	}

	public void setIndexRuntimePublisher(IndexRuntimePublisher indexRuntimePublisher) {
		this.indexRuntimePublisher = indexRuntimePublisher;
	}

	/**
	 * Registration has to come before initializeIndexConfig, which looks up the IndexConfiguration
	 * entity; call this once before any other method of the class.
	 */
	public void initialize() throws IndexConfigurationException{
		entityManager.registerEntity(IndexConfiguration.class);
		initializeIndexConfig();
		
	}
	
	/**
	 * This method is initializing the index configuration entity for first time.
	 * It is called from initialize().
	 * @throws IndexConfigurationException
	 */
	@Transactional
	void initializeIndexConfig() throws IndexConfigurationException{
		try{
			// Null means no configuration is stored yet, as on a first start; the new row then
			// gets batch size 5000 and the default index directory.
			IndexConfiguration indexConfig = getIndexConfiguration();
			if (indexConfig == null) {
				indexConfig = new IndexConfiguration(5000, LuceneConstants.defaultIndexDir);
				entityManager.persist(indexConfig);
			}
			// Copying the stored flag into the field lets a backup setting survive restarts.
			this.isIndexBackupEnableFlag = indexConfig.isIndexBackupEnable();
		}
		catch (PersistenceException e) {
			if (log.isDebugEnabled()) {
				log.debug("Error : " + e.getMessage());
			}
			throw new IndexConfigurationException("Error while persisting the Index Configuration while initialization.",e);
		}
		
	}

	@Override
	@ManagedOperation(description = "To delete the index and associated metadata.")
	@ManagedOperationParameter(name = "indexName", description ="The name of the index to delete.")
	public void deleteIndex(String indexName) throws IndexConfigurationException {
		try {
			// Failures from the metadata manager are wrapped, so JMX callers see only
			// IndexConfigurationException.
			indexMetadataManager.deleteIndexAndMetadata(indexName);
		} catch (IndexMetadataException e) {
			throw new IndexConfigurationException(e);
		}			
	}

	@Override
	@ManagedOperation(description = "set the batch size to commit while creation of Search-index.")
	@ManagedOperationParameter(name = "batchSize", description = "The batch size to commit while creation of Search-index")
	@Transactional
	public void setBatchSize(int batchSize)throws IndexConfigurationException{
		try {
			// Relies on initialize() having created the configuration row; the change is written
			// back to that same row below.
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			indexConfiguration.setBatchSize(batchSize);

			entityManager.persist(indexConfiguration);

		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while persisting the Index Batch Size for commit. ",e);
		}
	}

	@Override
	@ManagedOperation(description = "get the batch size to commit while creation of Search-index.")
	public int getBatchSize() throws IndexConfigurationException {
		try {
			return getIndexConfiguration().getBatchSize();
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Batch Size for commit. ",e);
		}
	}

	@Override
	@ManagedOperation(description = "set the max. disk Chunk Size for particular Search-index.")
	@ManagedOperationParameters({
			@ManagedOperationParameter(name = "indexName", description = "Search-index name."),
			@ManagedOperationParameter(name = "maxDiskChunkSize", description = "The max. disk Chunk Size for Search-index while query of Search-index in MB."
					+"The maximum value for 64 bit OS is 1 GB.")
			})
	@Transactional
	public void setIndexChunkSize(String indexName, int maxDiskChunkSize)throws IndexConfigurationException{
		try {
			// update the IndexMetaDataEntity
			IndexMetadata indexMetadata = getIndexMetadata(indexName);
			// Unknown index names are rejected before any size conversion happens.
			if (indexMetadata == null) {
				throw new IndexConfigurationException("Index doesn't exist : " + indexName);
			}
			// Values above 1024 MB are capped at the default of 1 GB, because 1025 * 1024 *
			// 1024 already exceeds Integer.MAX_VALUE. Zero and negative values are not rejected
			// and go through the multiply below.
			if (maxDiskChunkSize > 1024) {
				log
						.info("Specified chunk size ["
								+ maxDiskChunkSize
								+ "] MBs is out of int limit, so setting the index size to max value i.e. 1 GB");
				maxDiskChunkSize = LuceneConstants.DEFAULT_MAX_CHUNK_SIZE;
			} else {
				// Converts MB to bytes: 512 becomes 536870912 and 1024 becomes 1073741824, both
				// within int range; getIndexChunkSize divides back to MB.
				maxDiskChunkSize = maxDiskChunkSize
						* 1024 * 1024;
			}
			// The metadata holds bytes, and it is persisted only after the runtime accepts the
			// change in updateEngineInstance.
			indexMetadata.setDiskChunkSize(maxDiskChunkSize);
			// push to the run-time
			updateEngineInstance(indexName, indexMetadata);
			log.info("Updated the maxDiskChunkSize for Search Index: [" + indexName
					+ "] to :" + maxDiskChunkSize + " Bytes.");
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while persisting the Index disk Chunk Size. ",e);
		}
	}

	// ensuring commit and rollback on entity manager
	@Transactional
	void updateEngineInstance(String indexName, IndexMetadata indexMetadata)
			throws IndexConfigurationException {
		try {
			// The running engine is updated first; if it throws IndexRuntimeException, the
			// metadata is not persisted and the exception is wrapped.
			indexRuntimePublisher.updateEngineInstance(indexName, indexMetadata);
			entityManager.persist(indexMetadata);			
		} catch (IndexRuntimeException e) {
			throw new IndexConfigurationException(e);
		}
	}

	@Override
	@ManagedOperation(description = "get the disk Chunk Size (in MBs) for Search-index.")
	@ManagedOperationParameter(name = "indexName", description ="Search-index name.")
	public int getIndexChunkSize(String indexName)throws IndexConfigurationException {
		try {
			IndexMetadata indexMetadata = getIndexMetadata(indexName);
			if (indexMetadata == null) {
				// An unknown index reports 1024 MB rather than failing.
				return 1024;
			} else {
				// Integer division of bytes by 1024*1024 gives whole MB, so 536870912 gives 512
				// and any remainder below one MB is dropped.
				return indexMetadata.getDiskChunkSize()
						/ 1048576;
			}
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index disk Chunk Size. ",e);
			}
	}

	@Override
	@ManagedOperation(description = "set the base directory path to create the Search-index.")
	@ManagedOperationParameter(name = "indexBaseDirPath", description = "The base directory path to create the Search-index")
	@Transactional
	public void setIndexBaseDirPath(String indexBaseDirPath)throws IndexConfigurationException{
		// Checks run in order: non-blank, existing directory, canWrite, then an actual file create
		// and delete. A path is stored only after a real write has succeeded.
		if(StringUtil.isBlank(indexBaseDirPath)){
			throw new IndexConfigurationException("Invalid directory path :"+indexBaseDirPath);
		}
		File baseDir = new File(indexBaseDirPath);
		if(!baseDir.isDirectory()){
			throw new IndexConfigurationException("Invalid directory path :"+indexBaseDirPath);
		}
		
		if(!baseDir.canWrite()){			
			throw new IndexConfigurationException("Not having write access for directory path :"+indexBaseDirPath);
		}
		
		// A probe file is created and removed to confirm that a write actually succeeds; an
		// IOException from it is reported as missing write access.
		File tempFile = new File(indexBaseDirPath+"/temp_stp.ini");
		try {
			tempFile.createNewFile();
			tempFile.delete();
		} catch (IOException e) {
			throw new IndexConfigurationException("Not having write access for directory path :"+indexBaseDirPath,e);
		}	
		
		try {
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			indexConfiguration.setIndexBaseDirPath(indexBaseDirPath);
			entityManager.persist(indexConfiguration);
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while persisting the Index Base Directory Path ",e);
		}
	}

	@Override
	@ManagedOperation(description = "get the base directory path to create the Search-index.")
	public String getIndexBaseDirPath()throws IndexConfigurationException{
		try {
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			return indexConfiguration.getIndexBaseDirPath();
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Base Directory Path ",e);
		}
	}

	@Override
	@ManagedOperation(description = "set the default base directory path and commit batch size for Search-index.")
	public void setDefaultConfiguration() throws IndexConfigurationException {
		// setIndexBaseDirPath rejects a path that is not an existing directory, so the default
		// base directory is created first. The three setters then run in order, and the first
		// failure stops the rest.
		File f = new File(LuceneConstants.defaultIndexDir);
		if(!f.exists())
			f.mkdirs();		
		setIndexBaseDirPath(LuceneConstants.defaultIndexDir);
		setIndexBackupDirPath(LuceneConstants.defaultBackupIndexDir);
		setBatchSize(LuceneConstants.DEFAULT_COMMIT_SIZE);
	}

	public IndexConfiguration getIndexConfiguration()
			throws IndexConfigurationException {
		try {
			// Looks up the single configuration row by its fixed ID.
			return entityManager.find(IndexConfiguration.class,
					IndexConfiguration.ID);
		} catch (PersistenceException e) {
			throw new IndexConfigurationException(
					"Error while retrieving the Index Configuration", e);
		}
	}
	
	public IndexMetadata getIndexMetadata(String name)throws IndexConfigurationException {
		try {
			// Index metadata is keyed by index name.
			return entityManager.find(IndexMetadata.class,name);
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Metadata for : "+name, e);
		}
	}	

	@Override
	@ManagedOperation(description = "set the backup directory path to create the Search-index.")
	@ManagedOperationParameter(name = "indexBackupDirPath", description = "The backup directory path to create backup the Search-index")
	@Transactional
	public void setIndexBackupDirPath(String indexBackupDirPath)throws IndexConfigurationException { 
		// false: set the backup directory without disabling the backup
		setIndexBackupDirPath(indexBackupDirPath,false);		
	}
    /**
     * Sets the backup directory path and pushes it to the pooled engine instances.
     * @param indexBackupDirPath
     * @param disableBackup true to turn the backup off for all instances
     * @throws IndexConfigurationException
     */
	public void setIndexBackupDirPath(String indexBackupDirPath, boolean disableBackup)throws IndexConfigurationException {	
		// Read before either branch so that both branches persist onto the same entity.
		IndexConfiguration indexConfiguration = getIndexConfiguration();
		if (disableBackup) {
			// Disabling pushes the new path with backup off to every pooled instance. It then
			// stores the path with the cached flag, which disableIndexBackup has already set to
			// false.
			updateAllEngineInstances(indexBackupDirPath, disableBackup);
			updateIndexConfigurationForBackup(indexBackupDirPath,
					indexConfiguration);
		} else {
			// When backup is already on, a blank path is refused rather than treated as no change.
			if (this.isIndexBackupEnableFlag) {
				if (StringUtil.isBlank(indexBackupDirPath)) {
					throw new IndexConfigurationException(
							"Invalid backup directory path :" + indexBackupDirPath);
				}
			}
			// Any non-blank path turns backup on once it has passed the checks below. If backup was
			// off and the path is blank, nothing is validated or persisted.
			if (this.isIndexBackupEnableFlag || !StringUtil.isBlank(indexBackupDirPath)) {
				File backupDir = new File(indexBackupDirPath);
				if (!backupDir.isDirectory()) {
					throw new IndexConfigurationException(
							"Invalid backup directory path :" + indexBackupDirPath);
				}
				if (!backupDir.canWrite()) {
					throw new IndexConfigurationException(
							"Not having write access for directory path :"
									+ indexBackupDirPath);
				}
				// Same write probe as in setIndexBaseDirPath, applied to the backup directory.
				File tempFile = new File(indexBackupDirPath + "/temp_stp.ini");
				try {
					tempFile.createNewFile();
					tempFile.delete();
				} catch (IOException e) {
					throw new IndexConfigurationException(
							"Not having write access for backup directory path :"
									+ indexBackupDirPath, e);
				}
				// Reached only after validation has passed, so the flag is turned on just for a
				// writable directory.
				this.isIndexBackupEnableFlag = true;

				String existingBackupDirPath = indexConfiguration
						.getIndexBackupDirPath();
				boolean isBackupDirPathChanged = false;
				// A blank stored path counts as changed, so the first backup path that is set
				// always reaches the pooled instances.
				if (StringUtil.isBlank(existingBackupDirPath)) {
					isBackupDirPathChanged = true;
				} else {
					if (isBackupDirPathChanged(existingBackupDirPath,
							indexBackupDirPath)) {
						isBackupDirPathChanged = true;
					}
				}
				// Instances are touched only when the path differs; the configuration is persisted
				// either way.
				if (isBackupDirPathChanged) {
					log
							.debug("backup configuration has been changed, updating the instances from pool.");
					updateAllEngineInstances(indexBackupDirPath, disableBackup);
				}
				updateIndexConfigurationForBackup(indexBackupDirPath,
						indexConfiguration);
			}
		}			
	}

	/**
	 * Stores the backup directory path and the current backup flag in the index configuration.
	 * @param indexBackupDirPath
	 * @param indexConfiguration
	 * @throws IndexConfigurationException
	 */
	@Transactional
	void updateIndexConfigurationForBackup(String indexBackupDirPath,
			IndexConfiguration indexConfiguration) throws IndexConfigurationException {
		try {
			indexConfiguration
					.setIndexBackupDirPath(indexBackupDirPath);
			// Stores the cached flag, so callers must set isIndexBackupEnableFlag before calling
			// this.
			indexConfiguration.setIndexBackupEnable(this.isIndexBackupEnableFlag);
			entityManager.persist(indexConfiguration);
		} catch (PersistenceException e) {
			log.debug("Error : " + e.getMessage());
			throw new IndexConfigurationException("Error while persisting the Index backup Configuration.", e);
		}
	}

	private boolean isBackupDirPathChanged(String existingBackupDirPath, String newIndexBackupDirPath) {
		File existingDir = new File(existingBackupDirPath);
		File newDir = new File(newIndexBackupDirPath);
		// Compares absolute paths, so a relative path equals the same path resolved against the
		// working directory. getAbsolutePath does not resolve '..' or symbolic links, so such
		// spellings count as changed.
		return  !(existingDir.getAbsolutePath().equals(newDir.getAbsolutePath()));
	}

	private void updateAllEngineInstances(String indexBackupDirPath,boolean disableBackup)
			throws IndexConfigurationException {
		// Only indexes currently in the engine pool are updated. Each gets the backup flag
		// opposite to disableBackup and the new path, and is pushed to the runtime and persisted
		// one at a time, so a failure part way leaves the earlier instances updated.
		List<String> instanceNames = IndexPoolableObjectManager.listAllInstanceNamesFromPool();
		for (String indexName : instanceNames) {
			IndexMetadata indexMetadata = getIndexMetadata(indexName);
			indexMetadata.setBackupFlag(!disableBackup);
			indexMetadata.setIndexBackupDirPath(indexBackupDirPath);
			updateEngineInstance(indexName, indexMetadata);
		}
	}
	
	@Override
	@ManagedOperation(description = "get the index backup directory path to copy the Search-index.")
	public String getIndexBackupDirPath()throws IndexConfigurationException{
		try {
			IndexConfiguration indexConfiguration = getIndexConfiguration();
			return indexConfiguration.getIndexBackupDirPath();
		} catch (PersistenceException e) {
			throw new IndexConfigurationException("Error while retrieving the Index Backup Directory Path ",e);
		}
	}

	@Override
	@ManagedOperation(description = "check the index backup flag is enable or not.")
	public boolean isIndexBackupEnable() throws IndexConfigurationException {
		// Returns the cached field, not the stored entity.
		return isIndexBackupEnableFlag;
	}

	@Override
	@ManagedOperation(description = "disable index backup flag, it will not take backup of index.")
	public void disableIndexBackup() throws IndexConfigurationException {		
		// Checks the stored flag, not the cached one; if backup is already off in storage, nothing
		// happens.
		if(getIndexConfiguration().isIndexBackupEnable()){			
			// Cleared before the call below, because updateIndexConfigurationForBackup persists
			// this field.
			this.isIndexBackupEnableFlag = false;
			//passing empty string, because we want to disable index backup.
			setIndexBackupDirPath("",true);							
		}
	}	
	
    @Override
    public Collection<IndexMetaDataSummary> listIndex() throws IndexMetadataException {
         // Stored metadata is handed to the runtime provider, which builds the summaries returned
         // to the caller.
         Collection<IndexMetadata> indexMetadataList = indexMetadataManager.listIndexMetadata();
         return indexRuntimeProvider.listIndex(indexMetadataList);
    }    
}
