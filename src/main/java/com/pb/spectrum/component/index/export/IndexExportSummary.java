/*
 * Progress record for one export job. The id, index name and location are fixed at construction,
 * while the total and exported counts are updated as the job runs.
 */
package com.pb.spectrum.component.index.export;

public class IndexExportSummary {

    private int id;
    private String indexName;
    /**
     * Volatile so counts written by the worker thread are seen by threads reading export status.
     */
    private volatile long totalRecords;
    private volatile long recordsExported;
    private String exportLocation;

    public IndexExportSummary(int id, String indexName, String exportLocation) {
        this.id = id;
        this.indexName = indexName;
        this.exportLocation = exportLocation;
    }

    public String getExportLocation() {
        return exportLocation;
    }

    public long getRecordsExported() {
        return recordsExported;
    }

    public void setRecordsExported(long recordsExported) {
        this.recordsExported = recordsExported;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public String getIndexName() {
        return indexName;
    }

    public int getId() {
        return id;
    }

}
