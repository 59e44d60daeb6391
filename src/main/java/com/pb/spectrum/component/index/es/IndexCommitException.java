/*
 * Indexer exception that carries per-record error details, so a failed batch commit can report
 * each failing record with its message.
 */
package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.index.IndexerException;

import java.util.ArrayList;
import java.util.List;

public class IndexCommitException extends IndexerException {
  private static final long serialVersionUID = -8523572426920097752L;
  /**
   * The getter returns this live list, so details added or cleared later are seen by anyone
   * holding it; ESClientNodeInstance reuses one instance and clears it before each try.
   */
  private List<IndexErrorDetail> errorDetails = new ArrayList<>();

  public IndexCommitException() {
    super();
  }

  public IndexCommitException(String message) {
    super(message);
  }

  public IndexCommitException(Exception e) {
    super(e);
  }

  public IndexCommitException(String message, Exception e) {
    super(message, e);
  }

  public IndexCommitException(String message, Throwable e) {
    super(message, e);
  }

  public List<IndexErrorDetail> getErrorDetails() {
    return errorDetails;
  }

  public void addErrorDetail(IndexErrorDetail errorDetail) {
    this.errorDetails.add(errorDetail);
  }

  public void clearList() {
    this.errorDetails.clear();
  }
}
