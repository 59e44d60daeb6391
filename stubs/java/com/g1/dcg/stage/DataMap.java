// Stand-in for the host platform's record of a data flow stage: field names mapped to values.
package com.g1.dcg.stage;

import java.util.LinkedHashMap;

public class DataMap extends LinkedHashMap<String, Object> {
}
