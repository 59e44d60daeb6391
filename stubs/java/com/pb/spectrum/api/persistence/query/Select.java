// Stand-in for the host platform's persistence API: selects every entity of one type.
package com.pb.spectrum.api.persistence.query;

public class Select {
	private final Class<?> entityClass;

	Select(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}
}
