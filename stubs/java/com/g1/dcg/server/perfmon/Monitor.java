// Stand-in for the host platform's performance monitor: times one operation.
package com.g1.dcg.server.perfmon;

public class Monitor {
	private final String name;
	private final long start = System.nanoTime();
	private long elapsedNanos = -1;

	Monitor(String name) {
		this.name = name;
	}

	/** Ends the timing; the elapsed time is kept from the first stop. */
	public void stop() {
		if (elapsedNanos < 0) {
			elapsedNanos = System.nanoTime() - start;
		}
	}

	@Override
	public String toString() {
		return name + ": " + elapsedNanos + " ns";
	}
}
