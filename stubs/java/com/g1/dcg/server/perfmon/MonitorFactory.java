// Stand-in for the host platform's performance monitor factory.
package com.g1.dcg.server.perfmon;

public class MonitorFactory {
	/** Starts timing the named operation. */
	public static Monitor start(String name) {
		return new Monitor(name);
	}
}
