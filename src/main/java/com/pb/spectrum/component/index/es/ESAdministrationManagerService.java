/*
 * Exposes the snapshot administration operations as JAX-RS endpoints under /searchindex, each
 * delegating to ESAdministrationManager, which setEsAdministrationManager must supply before
 * requests arrive. The POST and DELETE endpoints turn checked configuration, metadata and I/O
 * errors into HTTP 500 responses whose body is the exception message. createSnapshot,
 * restoreSnapshot and deleteSnapshot also turn access-denied errors into 401 with fixed text. The
 * two GET endpoints return the manager's results as JSON and wrap configuration errors in
 * WebApplicationException, which JAX-RS answers with 500 by default.
 */
package com.pb.spectrum.component.index.es;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/searchindex")
@Manager
public class ESAdministrationManagerService {
    private ESAdministrationManager esAdministrationManager;

    public void setEsAdministrationManager(ESAdministrationManager esAdministrationManager) {
        this.esAdministrationManager = esAdministrationManager;
    }

        @POST
        @Consumes(APPLICATION_JSON)
        @Produces(APPLICATION_JSON)
        @Path("/snapshot/repository")
        public Response setSnapshotRespository(Map<String, Object> options) {

            // The JSON body arrives as a map: a missing repositoryPath yields null, and a
            // non-string value fails the cast.
            String repositoryPath = (String) options.get("repositoryPath");
            // Only a JSON boolean true turns overwrite on; a missing key, false, or the string
            // "true" all give false.
            boolean overwrite = Boolean.TRUE.equals(options.get("overwrite"));
            try {
                esAdministrationManager.createSnapshotsRepository(repositoryPath, overwrite);
                return Response.ok().build();
            } catch (IndexConfigurationException | IOException e) {
                return Response.serverError().entity(e.getMessage()).build();
            }
        }

        @POST
        @Path("/{indexName}/snapshot/{snapshotName}")
        @Consumes(APPLICATION_JSON)
        public Response createSnapshot(@PathParam("indexName") String indexName, @PathParam("snapshotName") String snapshotName) {
            // Both names come from the URL path; the request body is not read.
            try {
                esAdministrationManager.createSnapshot(indexName, snapshotName);
                return Response.ok().build();
            } catch (IndexConfigurationException | IndexMetadataException e) {
                return Response.serverError().entity(e.getMessage()).build();
            }catch(ProductSecurityAccessDeniedException e) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised. CREATE permission needed to create indexes.").build();
            }
        }

        @POST
        @Consumes(APPLICATION_JSON)
        @Path("/{indexName}/snapshot/{snapshotName}/restore")
        public Response restoreSnapshot(@PathParam("indexName") String indexName, @PathParam("snapshotName") String snapshotName) {
            // A caller missing either DELETE or CREATE gets 401, matching the two checks the
            // manager makes.
            try {
                esAdministrationManager.restoreSnapshot(indexName, snapshotName);
                return Response.ok().build();
            } catch(IndexConfigurationException | IndexMetadataException e) {
                return Response.serverError().entity(e.getMessage()).build();
            }catch(ProductSecurityAccessDeniedException e) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised. CREATE and DELETE permissions needed to restore indexes.").build();
            }
        }

        @DELETE
        @Path("/{indexName}/snapshot/{snapshotName}")
        public Response deleteSnapshot(@PathParam("indexName") String indexName, @PathParam("snapshotName") String snapshotName) {
            try {
                esAdministrationManager.deleteSnapshot(indexName, snapshotName);
                return Response.ok().build();
            } catch(IndexConfigurationException | IndexMetadataException e) {
                return Response.serverError().entity(e.getMessage()).build();
            }catch(ProductSecurityAccessDeniedException e) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised. DELETE permissions needed to delete snapshots.").build();
            }
        }

        @GET
        @Path("/snapshot/")
        @Produces(APPLICATION_JSON)
        public List<Map> getSnapshots() {
            // The two-argument WebApplicationException keeps the message and cause and uses status
            // 500.
            try {
                return esAdministrationManager.getSnapshotsStatus();
            }catch(IndexConfigurationException e) {
                throw new WebApplicationException(e.getMessage(), e);
            }
        }

        @GET
        @Path("/snapshot/restore/")
        @Produces(APPLICATION_JSON)
        public Map getRestoreStatus() {
            // Returns the per-index restore status keyed by logical index name; only
            // IndexConfigurationException is converted here, so other exceptions pass through
            // unchanged.
            try {
                return esAdministrationManager.getRestoreStatus();
            }catch(IndexConfigurationException e) {
                throw new WebApplicationException(e.getMessage(), e);
            }
        }
}
