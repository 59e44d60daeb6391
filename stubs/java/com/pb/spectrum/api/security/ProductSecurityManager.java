// Stand-in for the host platform's security manager (a sign-in service, not rebuilt): it grants
// every permission to every caller and only keeps the controlled entity types and entities.
package com.pb.spectrum.api.security;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProductSecurityManager {
	private final Map<String, Set<String>> controlledEntities = new ConcurrentHashMap<>();

	public void registerControlledEntityType(String type, ProductSecurityPermission[] permissions) {
		controlledEntities.putIfAbsent(type, ConcurrentHashMap.newKeySet());
	}

	/** Every permission is granted. */
	public void checkPermission(String id, String type, ProductSecurityPermission permission) {
	}

	public void createControlledEntity(String type, String id) {
		controlledEntities.computeIfAbsent(type, t -> ConcurrentHashMap.newKeySet()).add(id);
	}

	public void deleteControlledEntity(String type, String id) {
		controlledEntities.getOrDefault(type, ConcurrentHashMap.newKeySet()).remove(id);
	}

	/** Every entity is readable, so nothing is filtered out. */
	public void filterCollection(Collection<?> entities, String type, ProductSecurityPermission permission,
			IdRetrievalStrategy idRetrievalStrategy) {
	}
}
