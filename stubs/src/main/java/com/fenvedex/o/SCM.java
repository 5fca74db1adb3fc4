// Stand-in for the object database engine's internal SCM class: the schema manager, a registry
// of the persistent types known for one persistence unit and class loader.
package com.fenvedex.o;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * A registry of persistent types.
 */
public final class SCM extends CFO {

	/** The known types, in registration order. */
	private final Map<Class<?>, UTY> m_types = new LinkedHashMap<>();

	/**
	 * Creates a registry holding the managed classes of a unit.
	 * @param cfg the configuration
	 * @param unit the persistence unit
	 * @param loader the loader of the unit's classes
	 */
	public SCM(CFG cfg, PersistenceUnitInfo unit, ClassLoader loader) {
		super(cfg);
		for (String name : unit.getManagedClassNames()) {
			try {
				R(Class.forName(name, false, loader));
			}
			catch (ClassNotFoundException ex) {
				throw new PersistenceException("Managed class " + name + " is not found", ex);
			}
		}
	}

	/**
	 * Gets the known types of some kinds.
	 * @param kinds a mask of {@link UTY#ENTITY}, {@link UTY#EMBEDDABLE} and {@link UTY#OTHER}
	 * @return the types of those kinds, in registration order
	 */
	public synchronized UTY[] C(int kinds) {
		List<UTY> types = new ArrayList<>();
		for (UTY type : m_types.values()) {
			if ((type.m_kind & kinds) != 0) types.add(type);
		}
		return types.toArray(new UTY[0]);
	}

	/**
	 * Gets the type of a class, registering it on first use.
	 * @param clazz the class
	 * @return its type
	 */
	public synchronized UTY R(Class<?> clazz) {
		return m_types.computeIfAbsent(clazz, c -> {
			this.a.i().a("schema").d("Type " + c.getName() + " registered");
			return new UTY(c);
		});
	}
}
