package com.pb.spectrum.component.index.es;

import java.io.Serializable;
import java.util.Map;

/**
 * The failure message of one record that could not be committed, with the record itself.
 */
public class IndexErrorDetail implements Serializable {
  private final String message;
  /**
   * A raw map; the detail serializes only if the record's keys and values do.
   */
  private final Map record;

  public IndexErrorDetail(String message, Map record) {
    this.message = message;
    this.record = record;
  }

  public String getMessage() {
    return message;
  }

  public Map getRecord() {
    return record;
  }
}
