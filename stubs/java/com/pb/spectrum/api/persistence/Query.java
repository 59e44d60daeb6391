// Stand-in for the host platform's persistence API: a query over one entity type.
package com.pb.spectrum.api.persistence;

import java.util.List;
import java.util.function.Supplier;

public class Query<T> implements AutoCloseable {
	private final Supplier<List<T>> selection;
	private boolean closed;

	Query(Supplier<List<T>> selection) {
		this.selection = selection;
	}

	public ResultSet<T> execute() {
		if (closed) {
			throw new PersistenceException("Query is closed");
		}
		return new ResultSet<>(selection.get());
	}

	@Override
	public void close() {
		closed = true;
	}
}
