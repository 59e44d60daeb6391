// Stand-in for the host platform's persistence API: builds query statements.
package com.pb.spectrum.api.persistence.query;

public class StatementBuilder {
	public Select select(Class<?> entityClass) {
		return new Select(entityClass);
	}
}
