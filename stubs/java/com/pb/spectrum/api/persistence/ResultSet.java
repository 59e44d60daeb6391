// Stand-in for the host platform's persistence API: the entities a query found.
package com.pb.spectrum.api.persistence;

import java.util.ArrayList;
import java.util.List;

public class ResultSet<T> {
	private final List<T> entities;

	ResultSet(List<T> entities) {
		this.entities = entities;
	}

	public List<T> asList() {
		return new ArrayList<>(entities);
	}
}
