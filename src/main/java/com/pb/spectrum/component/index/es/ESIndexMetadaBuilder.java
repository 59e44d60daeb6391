/*
 * Turns a list of index fields into the JSON mapping string for one index type, shaped as
 * {indexType: {properties: {...}, _source: {enabled: true}, _all: {enabled: false}}}. Fields that
 * are neither analyzed nor stored are left out, and every other field gets its type value and an
 * "index" of "analyzed" or "no".
 */
package com.pb.spectrum.component.index.es;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexFieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *  Builds the ES mapping JSON for an index type: its "properties", "_source" and "_all" elements.
 */

class ESIndexMetadaBuilder {

  private static final Map<String, String> analyzerNameMapping = new HashMap<>();
  
   /**
   * Maps configured analyzer names to ES analyzer names.
   */
  static {
    analyzerNameMapping.put("StopWord", "Stop");
    
  }
  static String createMapping(String indexType, List<IndexField> indexFields) {
    JSONObject mapping = new JSONObject();
    JSONObject type = new JSONObject();
    mapping.put(indexType, type);
    JSONObject properties = new JSONObject();
    type.put("properties", properties);

    for (IndexField indexField : indexFields) {
      if (!indexField.isAnalyzed() && !indexField.isStored()) {
        continue;
      }

      String indexAnalysis = indexField.isAnalyzed() ? "analyzed" : "no";
      String analyzer = getAnalyzer(indexField.getFieldanalyzer());
      String analyzerName = analyzer != null ? analyzer.toLowerCase() : null;
      JSONObject property = new JSONObject()
          .put("type", indexField
              .getType()
              .value())
          .put("index", indexAnalysis);
      // An analyzer is written only for analyzed STRING fields with a non-blank name, e.g.
      // "StopWord" maps to "Stop" and is written as "stop".
      if (indexField.isAnalyzed()
          && !(StringUtil.isBlank(analyzerName))
          && indexField.getType().equals(IndexFieldType.STRING)) {
        property.put("analyzer", analyzerName);
      }
      properties.put(indexField.getIndexFieldName(), property);
    }

    // enable _source and disable _all
    type.put("_source", new JSONObject().put("enabled", true));
    type.put("_all", new JSONObject().put("enabled", false));

    return mapping.toString();
  }
  
  /**
   * The lookup is case-sensitive: "stopword" is not in the map and is passed through unchanged,
   * and null returns null.
   */
  private static String getAnalyzer(String analyzer){
      String mapping = analyzerNameMapping.get(analyzer);
      return  mapping !=null ? mapping : analyzer;
  }

}
