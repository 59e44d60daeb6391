/*
 * Starts one export job per index name and location pair on a thread pool and tracks it until it
 * finishes or is cancelled. It uses an Elasticsearch worker when the index provider is
 * "ELASTIC_SEARCH" and a Lucene worker otherwise. Three maps work together: the pair key maps to a
 * job id, and the id maps to the Future and to the progress summary. Workers report back through
 * the observer callbacks: exportStarted publishes the summary, and exportCompleted removes all
 * three entries so the pair can be exported again.
 */
package com.pb.spectrum.component.index.export;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.index.IndexPoolableObjectPublisher;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.configuration.IndexMetadataException;
import com.pb.spectrum.component.index.configuration.IndexMetadataManager;
import com.pb.spectrum.component.index.export.es.ESIndexExportWorker;
import com.pb.spectrum.component.index.export.lucene.LuceneIndexExportWorker;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class IndexExportManager implements IndexExportObserver {

    /**
     * A cached pool has no bound, so each concurrent export can get its own thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private Map<Integer, Future<IndexExportSummary>> exportJobMap = new ConcurrentHashMap<Integer, Future<IndexExportSummary>>();
    private Map<Integer, IndexExportSummary> exportSummaryMap = new ConcurrentHashMap<Integer, IndexExportSummary>();
    /**
     * The key is the index name and location joined with no separator; an entry here blocks a
     * second export for the same pair.
     */
    private Map<String, Integer> exportJobIdMap = new ConcurrentHashMap<String, Integer>();

    private IndexMetadataManager indexMetadataManager;
    /**
     * Incremented before use, so the first job id is 1.
     */
    private AtomicInteger idGenerator = new AtomicInteger(0);
    private Client client;
    private IndexPoolableObjectPublisher indexPoolableObjectPublisher;

    public void setIndexMetadataManager(IndexMetadataManager indexMetadataManager) {
        this.indexMetadataManager = indexMetadataManager;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * Returns 1 when the id belonged to a tracked job and 0 otherwise. The job's entries are
     * removed even if it had already finished.
     */
    public int cancelExport(int id) throws IndexMetadataException {
        if (exportJobMap.containsKey(id)) {
            Future<IndexExportSummary> future = exportJobMap.get(id);
            if (!future.isDone()) {
                // Cancels job only if its not completed
                future.cancel(true);
            }
            // Remove the entries
            exportJobMap.remove(id);
            // The summary exists only after the worker calls exportStarted, so the job's key is
            // found by its id.
            exportSummaryMap.remove(id);
            // Removing by value drops the pair key for this id, which lets the same index and
            // location be exported again.
            exportJobIdMap.values().remove(id);
            return 1;
        }
        return 0;
    }

    public Collection<IndexExportSummary> listExportStatus() throws IndexMetadataException {
        // A job appears here only after its worker calls exportStarted. The returned collection is
        // a live view of the map.
        return exportSummaryMap.values();
    }

    // Returns 1 when an export job was submitted, 2 when the index has no metadata,
    // 3 when the export location does not exist and 0 when an export is already running
    public synchronized int exportIndex(String indexName, String exportLocation) throws IndexMetadataException {

        int exportCode = 0;
        IndexMetadata indexMetadata = indexMetadataManager.getIndexMetadata(indexName);

        if (indexMetadata == null) {
            exportCode = 2;
        }

        File outputDir = new File(exportLocation);
        // The metadata check runs first, so a missing index with a missing directory returns 2,
        // not 3.
        if (exportCode != 2 && !outputDir.exists()) {
            exportCode = 3;
        }

        // The method is synchronized, so the duplicate check and the put below cannot interleave
        // with another call for the same pair.
        if (exportCode != 2 && exportCode != 3
            && !exportJobIdMap.containsKey(indexName + exportLocation)) {

            int id = idGenerator.incrementAndGet();
            Callable<IndexExportSummary> worker;

            // The provider string must match exactly; any other value, whatever its case, gets the
            // Lucene worker.
            if (indexMetadata.getIndexProvider().equals("ELASTIC_SEARCH")) {
                worker = new ESIndexExportWorker(id, indexMetadata, exportLocation, this, client);
            } else {
                worker = new LuceneIndexExportWorker(id, indexMetadata, exportLocation, this, indexPoolableObjectPublisher);
            }

            // The job starts before it is recorded in the maps below.
            Future<IndexExportSummary> future = executorService.submit(worker);
            exportJobIdMap.put(indexName + exportLocation, id);
            exportJobMap.put(id, future);
            exportCode = 1;
        }

        return exportCode;
    }

    @Override
    public void exportStarted(IndexExportSummary summary) {
        // Keyed by the job id that exportIndex gave the worker, so cancelExport and
        // exportCompleted find it by that id.
        exportSummaryMap.put(summary.getId(), summary);
    }

    @Override
    public void exportCompleted(IndexExportSummary summary) {
        // The pair key is rebuilt from the summary's own index name and location to find the job
        // id.
        Integer id = exportJobIdMap.remove(summary.getIndexName() + summary.getExportLocation());
        exportSummaryMap.remove(id);
        exportJobMap.remove(id);
    }

    public void setIndexPoolableObjectPublisher(IndexPoolableObjectPublisher indexPoolableObjectPublisher) {
        this.indexPoolableObjectPublisher = indexPoolableObjectPublisher;
    }
}
