// Stand-in for the host platform's remoting API: which nodes a remote call goes to.
package com.pb.spectrum.api.remoting;

public enum NodeFilter {
	Runtime, Configuration
}
