// Stand-in for the host platform's remoting API: how a remote call is delivered.
package com.pb.spectrum.api.remoting;

public enum MessageType {
	PointToPoint
}
