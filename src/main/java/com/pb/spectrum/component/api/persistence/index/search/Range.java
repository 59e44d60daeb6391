/*
 * Writes the bounds of a range clause. A null bound is left out, which opens the range on that
 * side; with both bounds null the body is empty.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bounds of a range query, both inclusive.
 */
public class Range {
	private final String gte;
	private final String lte;

	Range(String gte, String lte) {
		this.gte = gte;
		this.lte = lte;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> body = new LinkedHashMap<>();
		if (gte != null) {
			body.put("gte", gte);
		}
		if (lte != null) {
			body.put("lte", lte);
		}
		return body;
	}
}
