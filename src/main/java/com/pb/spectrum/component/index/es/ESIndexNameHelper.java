package com.pb.spectrum.component.index.es;

/**
 * Utility to convert between index names and ES physical index names.
 */

public class ESIndexNameHelper {

  public static final String ES_INDEX_NAME_PREFIX = "";
  
  /**
   * The prefix is applied on the way in and stripped on the way back; the two methods must stay
   * inverses.
   */
  public static String getPhysicalNameFromIndexName(String indexName){
    return ES_INDEX_NAME_PREFIX + indexName.toLowerCase();  
  }
  
  public static String getIndexNameFromPhysicalName(String physicalName){
    return physicalName.substring(ES_INDEX_NAME_PREFIX.length()); 
  } 
 
}
