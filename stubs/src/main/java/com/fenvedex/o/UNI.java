// Stand-in for the object database engine's internal UNI class: a persistence unit described by
// its name alone, with the engine's JPA provider and no listed classes, files or data sources.
package com.fenvedex.o;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

/**
 * A persistence unit known by name.
 */
public final class UNI implements PersistenceUnitInfo {

	/** The unit name. */
	private final String m_name;

	/**
	 * Creates a unit.
	 * @param name the unit name
	 */
	public UNI(String name) {
		m_name = name;
	}

	@Override
	public String getPersistenceUnitName() {
		return m_name;
	}

	@Override
	public String getPersistenceProviderClassName() {
		return "com.fenvedex.jpa.Provider";
	}

	@Override
	public PersistenceUnitTransactionType getTransactionType() {
		return PersistenceUnitTransactionType.RESOURCE_LOCAL;
	}

	@Override
	public DataSource getJtaDataSource() {
		return null;
	}

	@Override
	public DataSource getNonJtaDataSource() {
		return null;
	}

	@Override
	public List<String> getMappingFileNames() {
		return Collections.emptyList();
	}

	@Override
	public List<URL> getJarFileUrls() {
		return Collections.emptyList();
	}

	@Override
	public URL getPersistenceUnitRootUrl() {
		return null;
	}

	@Override
	public List<String> getManagedClassNames() {
		return Collections.emptyList();
	}

	@Override
	public boolean excludeUnlistedClasses() {
		return false;
	}

	@Override
	public SharedCacheMode getSharedCacheMode() {
		return SharedCacheMode.UNSPECIFIED;
	}

	@Override
	public ValidationMode getValidationMode() {
		return ValidationMode.AUTO;
	}

	@Override
	public Properties getProperties() {
		return new Properties();
	}

	@Override
	public String getPersistenceXMLSchemaVersion() {
		return "2.2";
	}

	@Override
	public ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	/** Ignores the transformer: the unit has no provider loading classes to transform. */
	@Override
	public void addTransformer(ClassTransformer transformer) { }

	@Override
	public ClassLoader getNewTempClassLoader() {
		return new URLClassLoader(new URL[0], getClassLoader());
	}
}
