/*
 * Stand-in for the object database engine's JPA provider (the engine can't be had here). It
 * answers for the persistence units of META-INF/persistence.xml that name it, and opens an EMF on
 * the "objectdb:path" URL given in the property javax.persistence.jdbc.url.
 */
package com.fenvedex.jpa;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the named persistence unit in the META-INF/persistence.xml files of the context class
 * loader, taking only a unit whose provider element names this class or is absent, then opens an
 * EMF on the javax.persistence.jdbc.url given in the caller's properties, or else in the unit's
 * first property of that name.
 */
public class Provider implements PersistenceProvider {

	static final String URL_PROPERTY = "javax.persistence.jdbc.url";

	@Override
	public EntityManagerFactory createEntityManagerFactory(String unitName, @SuppressWarnings("rawtypes") Map properties) {
		Element unit = findUnit(unitName);
		if (unit == null) {
			return null;
		}
		Object url = properties == null ? null : properties.get(URL_PROPERTY);
		NodeList declared = unit.getElementsByTagName("property");
		for (int i = 0; url == null && i < declared.getLength(); i++) {
			Element property = (Element) declared.item(i);
			if (URL_PROPERTY.equals(property.getAttribute("name"))) {
				url = property.getAttribute("value");
			}
		}
		if (url == null) {
			throw new PersistenceException("No " + URL_PROPERTY + " for persistence unit " + unitName);
		}
		EMF emf = new EMF();
		emf.setConnectionURL(url.toString());
		return emf;
	}

	/** The unit of that name in a META-INF/persistence.xml that names this provider, or null. */
	private static Element findUnit(String unitName) {
		try {
			Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources("META-INF/persistence.xml");
			while (resources.hasMoreElements()) {
				try (InputStream in = resources.nextElement().openStream()) {
					NodeList units = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("persistence-unit");
					for (int i = 0; i < units.getLength(); i++) {
						Element unit = (Element) units.item(i);
						NodeList provider = unit.getElementsByTagName("provider");
						if (unit.getAttribute("name").equals(unitName) && (provider.getLength() == 0
								|| Provider.class.getName().equals(provider.item(0).getTextContent().trim()))) {
							return unit;
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			throw new PersistenceException("Cannot read META-INF/persistence.xml", e);
		}
	}

	@Override
	public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map properties) {
		return createEntityManagerFactory(info.getPersistenceUnitName(), properties);
	}

	@Override
	public void generateSchema(PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map map) {
		// An object database has no schema to generate.
	}

	@Override
	public boolean generateSchema(String persistenceUnitName, @SuppressWarnings("rawtypes") Map map) {
		return findUnit(persistenceUnitName) != null;
	}

	@Override
	public ProviderUtil getProviderUtil() {
		throw new UnsupportedOperationException("getProviderUtil");
	}
}
