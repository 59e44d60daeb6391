// Stand-in for the host platform's security API: gives the id of a controlled entity.
package com.pb.spectrum.api.security;

public interface IdRetrievalStrategy {
	String getId(Object entity);
}
