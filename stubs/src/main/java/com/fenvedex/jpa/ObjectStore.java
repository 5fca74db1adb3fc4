/*
 * Stand-in for the object database engine's storage (the engine can't be had here). It keeps the
 * persisted objects themselves in memory, one extent per entity class, writes the whole store to
 * its file with XStream at every commit, reads the file back when it is opened, and returns to the
 * last commit on a rollback. One store is shared by every factory open on the same file. It is the
 * database access (OBC) of the objects it holds: it keeps each stored object's persistent field
 * values as last committed or read, to tell which have changed since.
 */
package com.fenvedex.jpa;

import com.fenvedex.o.OBC;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.EntityExistsException;
import javax.persistence.Id;
import javax.persistence.PersistenceException;
import javax.persistence.PrePersist;
import javax.persistence.Transient;

public final class ObjectStore implements OBC {

	private static final Map<String, ObjectStore> OPEN = new HashMap<>();

	/** Writes and reads the stores; set up once, as XStream is safe to share once configured. */
	private static final XStream XSTREAM = xstream();

	/** Writes a field value to compare, with an entity it refers to written as its identity alone. */
	private static final XStream VALUES = values();

	private final File file;
	private int users;
	private String committed;
	/**
	 * Entity class name to the objects of that class, in insertion order. An object is found by the
	 * id it holds now, so an entity whose id field was changed in place is found under its new id.
	 */
	private Map<String, List<Object>> extents;
	/**
	 * Each stored object's persistent field values, by name, as last committed or read; none for an
	 * object persisted since.
	 */
	private final Map<Object, Map<String, String>> snapshots = new IdentityHashMap<>();

	private ObjectStore(File file) {
		this.file = file;
		try {
			committed = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			throw new PersistenceException("Cannot read " + file, e);
		}
		rollback();
	}

	/** Opens the store of the file that an "objectdb:path" URL names. */
	public static synchronized ObjectStore open(String url) {
		String path = url.startsWith("objectdb:") ? url.substring("objectdb:".length()) : url;
		File file = new File(path).getAbsoluteFile();
		ObjectStore store = OPEN.computeIfAbsent(file.getPath(), p -> new ObjectStore(file));
		store.users++;
		return store;
	}

	public static synchronized void release(ObjectStore store) {
		if (--store.users == 0) {
			OPEN.remove(store.file.getPath());
		}
	}

	private static XStream xstream() {
		XStream xstream = new XStream() {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@Override
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
						Field field = field(definedIn, fieldName);
						return (field == null || !field.isAnnotationPresent(Transient.class))
								&& super.shouldSerializeMember(definedIn, fieldName);
					}
				};
			}
		};
		xstream.addPermission(AnyTypePermission.ANY);
		return xstream;
	}

	private static XStream values() {
		XStream xstream = xstream();
		xstream.registerConverter(new Converter() {
			@Override
			public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
				return type != null && isEntity(type);
			}

			@Override
			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				writer.setValue(Integer.toHexString(System.identityHashCode(source)));
			}

			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				throw new UnsupportedOperationException("Field values are only written to be compared");
			}
		});
		return xstream;
	}

	public synchronized void commit() {
		committed = XSTREAM.toXML(extents);
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.write(file.toPath(), committed.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PersistenceException("Cannot write " + file, e);
		}
		snapshot();
	}

	@SuppressWarnings("unchecked")
	public synchronized void rollback() {
		extents = committed == null ? new LinkedHashMap<>() : (Map<String, List<Object>>) XSTREAM.fromXML(committed);
		snapshot();
	}

	private void snapshot() {
		snapshots.clear();
		extents.values().forEach(objects -> objects.forEach(entity -> snapshots.put(entity, values(entity))));
	}

	/** The persistent field values of an object, by name, each written by VALUES. */
	private static Map<String, String> values(Object entity) {
		Map<String, String> values = new HashMap<>();
		for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()
						&& !field.isAnnotationPresent(Transient.class)) {
					values.putIfAbsent(field.getName(), VALUES.toXML(read(entity, field)));
				}
			}
		}
		return values;
	}

	/**
	 * The names of the persistent fields of a stored object whose values differ from those last
	 * committed or read, or null for an object persisted since.
	 */
	public synchronized Set<String> changed(Object entity) {
		Map<String, String> snapshot = snapshots.get(entity);
		if (snapshot == null) {
			return null;
		}
		Set<String> changed = new HashSet<>();
		values(entity).forEach((name, value) -> {
			if (!value.equals(snapshot.get(name))) {
				changed.add(name);
			}
		});
		return changed;
	}

	/** The open store that holds that very object, or null if none does. */
	public static synchronized ObjectStore holding(Object entity) {
		for (ObjectStore store : OPEN.values()) {
			if (store.holds(entity)) {
				return store;
			}
		}
		return null;
	}

	private synchronized boolean holds(Object entity) {
		List<Object> extent = extents.get(entity.getClass().getName());
		return extent != null && extent.stream().anyMatch(stored -> stored == entity);
	}

	/** The classes of the stored objects, in the order their extents were made. */
	public synchronized List<Class<?>> classes() {
		List<Class<?>> classes = new ArrayList<>();
		extents.values().forEach(objects -> {
			if (!objects.isEmpty()) {
				classes.add(objects.get(0).getClass());
			}
		});
		return classes;
	}

	/** Throws a failure as it is. */
	@Override
	public RuntimeException onObjectDBError(RuntimeException rex) {
		return rex;
	}

	/** The stored objects of the entity whose simple or full class name is given. */
	synchronized List<Object> extent(String entityName) {
		List<Object> all = new ArrayList<>();
		extents.forEach((className, objects) -> {
			if (className.equals(entityName) || className.endsWith("." + entityName) || className.endsWith("$" + entityName)) {
				all.addAll(objects);
			}
		});
		return all;
	}

	/** Removes that very object from its extent. */
	public synchronized boolean remove(Object entity) {
		List<Object> extent = extents.get(entity.getClass().getName());
		return extent != null && extent.removeIf(stored -> stored == entity);
	}

	/** persist: stores a new entity and the new entities it reaches. */
	public synchronized void persist(Object entity) {
		checkEntity(entity);
		if (contains(entity)) {
			throw new EntityExistsException("An entity with id " + id(entity) + " is already stored");
		}
		store(entity);
		cascade(entity, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	/** merge: replaces the stored entity with the same id, and stores the new entities it reaches. */
	public synchronized <T> T merge(T entity) {
		checkEntity(entity);
		Object id = id(entity);
		extent(entity).removeIf(stored -> stored == entity || id.equals(id(stored)));
		extent(entity).add(entity);
		cascade(entity, Collections.newSetFromMap(new IdentityHashMap<>()));
		return entity;
	}

	public synchronized boolean contains(Object entity) {
		Object id = id(entity);
		return extent(entity).stream().anyMatch(stored -> stored == entity || id.equals(id(stored)));
	}

	private List<Object> extent(Object entity) {
		return extents.computeIfAbsent(entity.getClass().getName(), c -> new ArrayList<>());
	}

	private void store(Object entity) {
		for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.isAnnotationPresent(PrePersist.class)) {
					try {
						method.setAccessible(true);
						method.invoke(entity);
					} catch (ReflectiveOperationException e) {
						throw new PersistenceException("@PrePersist failed on " + entity, e);
					}
				}
			}
		}
		extent(entity).add(entity);
	}

	/** Follows the relationship fields (entities, embeddables, their arrays and collections). */
	private void cascade(Object value, Set<Object> seen) {
		if (value == null || !seen.add(value)) {
			return;
		}
		if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				cascade(Array.get(value, i), seen);
			}
		} else if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				cascade(element, seen);
			}
		} else if (isEntity(value.getClass()) || value.getClass().isAnnotationPresent(Embeddable.class)) {
			if (isEntity(value.getClass()) && !contains(value)) {
				store(value);
			}
			for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
						cascade(read(value, field), seen);
					}
				}
			}
		}
	}

	public static boolean isEntity(Class<?> type) {
		return type.isAnnotationPresent(Entity.class);
	}

	private static void checkEntity(Object entity) {
		if (entity == null || !isEntity(entity.getClass())) {
			throw new IllegalArgumentException("Not an entity: " + entity);
		}
	}

	static Object id(Object entity) {
		for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class)) {
					return read(entity, field);
				}
			}
		}
		throw new PersistenceException(entity.getClass().getName() + " has no @Id field");
	}

	static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	static Object read(Object target, Field field) {
		try {
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new PersistenceException("Cannot read " + field, e);
		}
	}
}
