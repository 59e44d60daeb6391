// Stand-in for the host platform's security API: a permission is missing.
package com.pb.spectrum.api.security;

public class ProductSecurityAccessDeniedException extends RuntimeException {
	public ProductSecurityAccessDeniedException(String message) {
		super(message);
	}
}
