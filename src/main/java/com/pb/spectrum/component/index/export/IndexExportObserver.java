/*
 * Callbacks an export worker uses to report its start and completion.
 */
package com.pb.spectrum.component.index.export;

public interface IndexExportObserver {

    public void exportStarted(IndexExportSummary summary);

    public void exportCompleted(IndexExportSummary summary);
}
