// Stand-in for the host platform's security manager (a sign-in service, not rebuilt): it grants
// every permission to every caller, so controlled entities need no bookkeeping.
package com.pb.spectrum.api.security;

import java.util.Collection;

public class ProductSecurityManager {
	public void registerControlledEntityType(String type, ProductSecurityPermission[] permissions) {
	}

	/** Every permission is granted. */
	public void checkPermission(String id, String type, ProductSecurityPermission permission) {
	}

	public void createControlledEntity(String type, String id) {
	}

	public void deleteControlledEntity(String type, String id) {
	}

	/** Every entity is readable, so nothing is filtered out. */
	public void filterCollection(Collection<?> entities, String type, ProductSecurityPermission permission,
			IdRetrievalStrategy idRetrievalStrategy) {
	}
}
