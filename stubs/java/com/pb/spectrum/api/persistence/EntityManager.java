// Stand-in for the host platform's entity store: an in-memory store of registered entity types,
// keyed by the @Id field. It keeps copies of the @Id and @Property fields, so a found entity is
// changed in the store only when it is persisted again.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityManager {
	private final Map<Class<?>, Map<Object, Object>> store = new ConcurrentHashMap<>();

	public void registerEntity(Class<?> entityClass) {
		if (!entityClass.isAnnotationPresent(NodeEntity.class)) {
			throw new PersistenceException(entityClass.getName() + " is not an entity");
		}
		store.putIfAbsent(entityClass, new ConcurrentHashMap<>());
	}

	public <T> T find(Class<T> entityClass, Object id) {
		Object entity = entities(entityClass).get(id);
		return entity == null ? null : entityClass.cast(copy(entity));
	}

	public Object persist(Object entity) {
		Object id = read(entity, idField(entity.getClass()));
		if (id == null) {
			throw new PersistenceException("The id of " + entity.getClass().getName() + " is null");
		}
		entities(entity.getClass()).put(id, copy(entity));
		return entity;
	}

	public void remove(Class<?> entityClass, Object id) {
		entities(entityClass).remove(id);
	}

	public StatementBuilder createStatementBuilder() {
		return new StatementBuilder();
	}

	@SuppressWarnings("unchecked")
	public <T> Query<T> createQuery(Select select) {
		Map<Object, Object> entities = entities(select.getEntityClass());
		return new Query<>(() -> {
			List<T> found = new ArrayList<>();
			for (Object entity : entities.values()) {
				found.add((T) copy(entity));
			}
			return found;
		});
	}

	private Map<Object, Object> entities(Class<?> entityClass) {
		Map<Object, Object> entities = store.get(entityClass);
		if (entities == null) {
			throw new PersistenceException(entityClass.getName() + " is not registered");
		}
		return entities;
	}

	private static Field idField(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class)) {
					return field;
				}
			}
		}
		throw new PersistenceException(type.getName() + " has no @Id field");
	}

	private static Object read(Object entity, Field field) {
		try {
			field.setAccessible(true);
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new PersistenceException("Cannot read " + field, e);
		}
	}

	/** Copies the @Id and @Property fields into a new instance; lists are copied too. */
	private static Object copy(Object entity) {
		try {
			Object copy = entity.getClass().getDeclaredConstructor().newInstance();
			for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(Property.class)) {
						Object value = read(entity, field);
						field.set(copy, value instanceof List ? new ArrayList<>((List<?>) value) : value);
					}
				}
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new PersistenceException("Cannot copy " + entity.getClass().getName(), e);
		}
	}
}
