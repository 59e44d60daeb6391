// Stand-in for the host platform's information service. The cluster flag comes from the system
// property spectrum.cluster.enabled (false unless set to true).
package com.pb.spectrum.api.platform;

public class PlatformInfo {
	public boolean isClusterEnabled() {
		return Boolean.getBoolean("spectrum.cluster.enabled");
	}
}
