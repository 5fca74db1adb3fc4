// Stand-in for the object database engine's internal UTY class: a persistent type, with its
// persistent fields as indexed members.
package com.fenvedex.o;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.annotations.PersistenceCapable;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.PersistenceException;

/**
 * A persistent type.
 */
public final class UTY {

	/** Kind of an entity class (JPA entity or JDO persistence capable). */
	static final int ENTITY = 1;

	/** Kind of an embeddable class. */
	static final int EMBEDDABLE = 2;

	/** Kind of any other class. */
	static final int OTHER = 4;

	/** The class. */
	private final Class<?> m_class;

	/** The kind: ENTITY, EMBEDDABLE or OTHER. */
	final int m_kind;

	/** The persistent members by name: the non-static non-transient fields, superclass ones first. */
	private final Map<String, UMR> m_members = new HashMap<>();

	/**
	 * Creates the type of a class.
	 * @param clazz the class
	 */
	UTY(Class<?> clazz) {
		m_class = clazz;
		m_kind = clazz.isAnnotationPresent(Entity.class) || clazz.isAnnotationPresent(PersistenceCapable.class) ? ENTITY
				: clazz.isAnnotationPresent(Embeddable.class) ? EMBEDDABLE : OTHER;
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) hierarchy.add(0, c);
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
					m_members.put(field.getName(), new UMR(m_members.size()));
				}
			}
		}
	}

	/**
	 * Gets the class name.
	 * @return the name
	 */
	public String getName() {
		return m_class.getName();
	}

	/**
	 * Gets the schema type holding the members; here the type itself.
	 * @return this type
	 */
	public UTY s() {
		return this;
	}

	/**
	 * Gets a persistent member.
	 * @param name the field or property name
	 * @return the member, or null if the type has none of that name
	 */
	public UMR k(String name) {
		return m_members.get(name);
	}

	/**
	 * Creates an instance through the class's no-argument constructor, of any access.
	 * @return the new instance
	 */
	public Object newInstance() {
		try {
			var constructor = m_class.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		}
		catch (ReflectiveOperationException ex) {
			throw new PersistenceException("Cannot instantiate " + getName(), ex);
		}
	}
}
