// Stand-in for the host platform's security API: permissions on a controlled entity.
package com.pb.spectrum.api.security;

public enum ProductSecurityPermission {
	READ, CREATE, WRITE, DELETE
}
