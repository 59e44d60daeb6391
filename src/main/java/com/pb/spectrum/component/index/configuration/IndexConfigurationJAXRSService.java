/*
 * Exposes index management over REST under /searchindex: listing indexes, deleting one by name,
 * starting an export, polling export progress and cancelling an export. Each handler delegates to
 * one of three managers, which must be injected through the setters before any request arrives.
 * Results go back as JSON, either as summary collections or as a small hand-built object holding
 * the integer code the manager returned. A checked IndexMetadataException from a manager is
 * rethrown unchecked: as WebServiceException for list, progress and cancel, and as
 * WebApplicationException for delete and export.
 */
package com.pb.spectrum.component.index.configuration;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.component.index.export.IndexExportManager;
import com.pb.spectrum.component.index.export.IndexExportSummary;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.ws.WebServiceException;

@Path("/searchindex")
@Manager
public class IndexConfigurationJAXRSService {

	private IndexMetadataManager indexMetadataManager;
	private IndexConfigurationManager configurationManager;
	private IndexExportManager indexExportManager;


	public void setIndexMetadataManager(IndexMetadataManager indexMetadataManager) {
		this.indexMetadataManager = indexMetadataManager;
	}

	public void setConfigurationManager(IndexConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}


	public void setIndexExportManager(IndexExportManager indexExportManager) {
		this.indexExportManager = indexExportManager;
	}

	@GET
	@Path("/")
	@Produces(value = MediaType.APPLICATION_JSON)
	public Collection<IndexMetaDataSummary> listIndex() {
		try
		{
			return configurationManager.listIndex();
		}
		catch (IndexMetadataException e)
		{
			throw new WebServiceException(e);
		}
	}

	@DELETE
	@Path("/{searchindex}")
	public Response deleteIndex(@PathParam("searchindex") String indexName) {
		try
		{
			int responseCode = indexMetadataManager.deleteIndexAndMetadata(indexName);
			// The body is concatenated by hand, so a manager result of 0 yields {"responseCode" :
			// 0}; the code's meaning comes from deleteIndexAndMetadata.
			return Response.ok("{\"responseCode\" : " + responseCode + "}", MediaType.APPLICATION_JSON).build();
		}
		catch (IndexMetadataException e)
		{
			throw new WebApplicationException(e.getMessage(),e);
		}

	}

	@POST
	@Path("/export")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response exportIndex(Map<String,Object>options){
		try
		{
			// Both keys must be present and non-null. Their values may be of any type and are
			// turned into strings with toString. A missing key gives a 400 response, and the catch
			// below does not intercept it.
			if (options.get("indexName") == null || options.get("exportLocation") == null) {
				throw new WebApplicationException("indexName and exportLocation are required.", Response.Status.BAD_REQUEST);
			}
			int exportCode = indexExportManager.exportIndex(options.get("indexName").toString(),options.get("exportLocation").toString());
			return Response.ok("{\"exportCode\" : " + exportCode + "}", MediaType.APPLICATION_JSON).build();
		}
		catch (IndexMetadataException e)
		{
			throw new WebApplicationException(e.getMessage(),e);
		}
	}

	@GET
	@Path("/export/progress")
	@Produces(value = MediaType.APPLICATION_JSON)
	public Collection<IndexExportSummary> getExportStatus() {
		try
		{
			return indexExportManager.listExportStatus();
		}
		catch (IndexMetadataException e)
		{
			throw new WebServiceException(e);
		}
	}

	@GET
	@Path("/export/cancel/{id}")
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response cancelExport(@PathParam("id") int id) {
		try
		{
			int cancelCode = indexExportManager.cancelExport(id);
			return Response.ok("{\"cancelCode\" : " + cancelCode + "}", MediaType.APPLICATION_JSON).build();
		}
		catch (IndexMetadataException e)
		{
			throw new WebServiceException(e);
		}
	}
}
