/*
 * Stores and reads IndexMetadata entities through the platform EntityManager, keyed by index name.
 * Each PersistenceException is wrapped in IndexMetadataPersistenceException, with the index name
 * in the message where one is known. initialize must register the entity class before any query.
 * Create and update first look up the key to require that the record is absent or present.
 * deleteIndexAndMetadata disposes of the index through the poolable object provider before
 * removing the record.
 */
package com.pb.spectrum.component.index.configuration.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.component.index.IndexPoolableObjectProvider;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class IndexMetadataEntityManager {

	private EntityManager entityManager;
	private IndexPoolableObjectProvider indexPoolableObjectProvider;
	
	 public void initialize() {
	        entityManager.registerEntity(IndexMetadata.class);
	    }
	
	
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setIndexPoolableObjectProvider(IndexPoolableObjectProvider indexPoolableObjectProvider){
		this.indexPoolableObjectProvider = indexPoolableObjectProvider;
	}


	/**
	 * Transactional over both the lookup and the insert. A duplicate name is rejected with an
	 * "already exists" error, and the entity returned by persist is handed back instead of the
	 * argument.
	 */
	@Transactional
	public IndexMetadata createIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataPersistenceException {
		try {
			IndexMetadata  existingIndexMetadata= entityManager.find(IndexMetadata.class, indexMetadata.getIndexName());
			if (existingIndexMetadata!= null){
				throw new IndexMetadataPersistenceException("[" + indexMetadata.getIndexName()
						+ "] already exists.");
			}
			indexMetadata = (IndexMetadata) entityManager.persist(indexMetadata);

			return indexMetadata;

		} catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException("Error while persisting metadata for :"
					+ indexMetadata.getIndexName(), e);
		}
	}

	/**
	 * The record must already exist under this name; persist then writes the given object in its
	 * place.
	 */
	@Transactional
	public void updateIndexMetadata(IndexMetadata indexMetadata) throws IndexMetadataPersistenceException {
		try {
			IndexMetadata  existingIndexMetadata= entityManager.find(IndexMetadata.class, indexMetadata.getIndexName());

			if(existingIndexMetadata == null){
			throw new IndexMetadataPersistenceException("[" + indexMetadata.getIndexName()
					+ "] doesn't exist.");
			}
			entityManager.persist(indexMetadata);
		} catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException("Error while persisting metadata for :"
					+ indexMetadata.getIndexName(), e);
		}
	}


	/**
	 * Not transactional. The index is disposed of first, and the record is removed only if that
	 * step does not throw. A name with no record raises "Index doesn't exist".
	 */
	public void deleteIndexAndMetadata(String indexName) throws IndexMetadataPersistenceException, IndexerException{
		IndexMetadata  indexMetadata = getIndexMetadata(indexName);
		if(indexMetadata != null){
			indexPoolableObjectProvider.disposeAndDeleteIndex(indexMetadata);
			deleteIndexMetadataData(indexName);
		}else{
			throw new IndexMetadataPersistenceException("Index doesn't exist : " + indexName);
		}
	}



	@Transactional
	public void deleteIndexMetadataData(String indexName) throws IndexMetadataPersistenceException {
		try {
			entityManager.remove(IndexMetadata.class, indexName);
		} catch(PersistenceException e) {
			throw new IndexMetadataPersistenceException("Error while deleting metadata for index :"
					+ indexName, e);
		}
	}


	/**
	 * Package-private; returns the names of all stored records with no permission filtering.
	 */
	Collection<String> listIndexNames() throws IndexMetadataPersistenceException {
		List<String> indexNames = new ArrayList<String>();
		for (IndexMetadata indexMetadata : listIndexMetadata()) {
			indexNames.add(indexMetadata.getIndexName());
		}

		return indexNames;
	}


	public Collection<IndexMetadata> listIndexMetadata() throws IndexMetadataPersistenceException {

		Select selectAllindexMetadata = entityManager.createStatementBuilder().select(IndexMetadata.class);
		try {
			// try-with-resources closes the query after asList has produced the result list.
			try (Query<IndexMetadata> query = entityManager.createQuery(selectAllindexMetadata)) {

				ResultSet<IndexMetadata> resultSet = query.execute();
				return resultSet.asList();
			}
		}catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException(e);
		}
	}

	/**
	 * A null result means no record has this name, which the create and update checks rely on.
	 */
	public IndexMetadata getIndexMetadata(String indexName)throws IndexMetadataPersistenceException{
		try {
			return entityManager.find(IndexMetadata.class, indexName);
		} catch (PersistenceException e) {
			throw new IndexMetadataPersistenceException("Error while retrieving metadata for index: "
					+ indexName, e);
		}
	}
}
