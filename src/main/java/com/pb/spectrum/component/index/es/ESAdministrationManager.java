/*
 * Sits between the REST resource and ESAdminClientBean, adding permission and index-metadata
 * checks before snapshot operations are delegated. createSnapshot, restoreSnapshot and
 * deleteSnapshot first check the caller's permission on the index, then require the index's
 * metadata to exist; create and restore also require the index provider to be ELASTIC_SEARCH.
 * Repository setup, restore status and the snapshot listing go straight to the bean. All three
 * collaborators arrive through the constructor.
 */
package com.pb.spectrum.component.index.es;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ESAdministrationManager {
    private IndexMetadataManager indexMetadataManager;
    private ProductSecurityManager securityManager;
    private ESAdminClientBean esAdminClientBean;
    public ESAdministrationManager(IndexMetadataManager indexMetadataManager, ProductSecurityManager securityManager, ESAdminClientBean esAdminClientBean) {
        this.indexMetadataManager = indexMetadataManager;
        this.securityManager = securityManager;
        this.esAdminClientBean = esAdminClientBean;
    }
    public void createSnapshotsRepository(String repositoryPath, boolean overwrite) throws IndexConfigurationException, IOException {
        esAdminClientBean.createSnapshotsRepository(repositoryPath, overwrite);
    }

    public void createSnapshot(String indexName, String snapshotName) throws IndexConfigurationException, IndexMetadataException {
        // The permission check runs before the metadata lookup, so a caller without CREATE gets
        // the access error whether or not the index exists.
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.CREATE);
        IndexMetadata indexMetadata = indexMetadataManager.getIndexMetadata(indexName);
        if(indexMetadata == null) {
            throw new IndexConfigurationException(String.format("Index [%s] does not exist.", indexName));
        }

        // Exact, case-sensitive match on the provider string; any other provider, such as a legacy
        // index, is refused before the client is called.
        if(!indexMetadata.getIndexProvider().equals("ELASTIC_SEARCH")) {
            throw  new IndexConfigurationException(String.format("Cannot create snapshots for LEGACY index [%s]. Please re-index with Elasticsearch.", indexName));
        }
        esAdminClientBean.createSnapshot(indexName, snapshotName);
    }

    public void restoreSnapshot(String indexName, String snapshotName) throws IndexConfigurationException, IndexMetadataException {
        // Restoring overwrites the existing index, so both DELETE and CREATE are needed; DELETE is
        // checked first, so a caller lacking both is refused on DELETE.
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.DELETE);
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.CREATE);
        IndexMetadata indexMetadata = indexMetadataManager.getIndexMetadata(indexName);
        if(indexMetadata == null) {
            throw new IndexConfigurationException(String.format("Index [%s] does not exist.", indexName));
        }

        if(!indexMetadata.getIndexProvider().equals("ELASTIC_SEARCH")) {
            throw new IndexConfigurationException(String.format("Cannot create snapshots for legacy index[%s]. Please reindex with Elasticsearch.", indexName));
        }
        esAdminClientBean.restoreSnapshot(indexName, snapshotName);
    }

    public void deleteSnapshot(String indexName, String snapshotName) throws IndexConfigurationException, IndexMetadataException {
        // Only DELETE is needed, and there is no provider check here; the bean still requires that
        // the snapshot contains the index.
        securityManager.checkPermission(indexName, "AMM.Search Index Management", ProductSecurityPermission.DELETE);
        IndexMetadata indexMetadata = indexMetadataManager.getIndexMetadata(indexName);
        if(indexMetadata == null) {
            throw new IndexConfigurationException(String.format("Index [%s] does not exist.", indexName));
        }

        esAdminClientBean.deleteSnapshot(indexName, snapshotName);
    }

    public Map getRestoreStatus() throws IndexConfigurationException {
        return esAdminClientBean.getRestoreStatus();
    }

    /**
     * Returns a map with the details of each snapshot in the repository.
     */
    public List<Map> getSnapshotsStatus() throws IndexConfigurationException {
        return esAdminClientBean.getSnapshots();
    }
}
