/*
 * Stores the chosen device version through JPA as a ConfigurationEntity row keyed "deviceVersion"
 * that holds the constant's name. A save first deletes every row whose key contains that text and
 * then inserts, so a read expects exactly one match. Saved entities also go into a static map
 * shared by all instances. getChosenVersion checks that map before the database, and
 * deleteConfigurations clears it.
 */
package com.melsavia.gafferscontrol.application.userconfiguration.persistence;

import com.melsavia.gafferscontrol.application.userconfiguration.entity.ConfigurationEntity;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.state.storage.EntityManagerDecorator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationLocalRepository implements ConfigurationRepository {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationLocalRepository.class);

    private final EntityManagerDecorator entityManagerDecorator;
    /**
     * Static, so a save through any instance is visible to every instance; only the per-instance
     * cacheEnabled flag decides whether reads consult it.
     */
    private static final Map<String, ConfigurationEntity> cache = new HashMap<>();
    private static final String CONFIGURATION_KEY_DEVICE_VERSION = "deviceVersion";
    private boolean cacheEnabled = true;

    public ConfigurationLocalRepository() {
        entityManagerDecorator = EntityManagerDecorator.getInstance();
    }

    /**
     * Lets a caller supply the decorator and turn off cache reads; saves still write into the
     * shared cache.
     */
    public ConfigurationLocalRepository(EntityManagerDecorator entityManagerDecorator, boolean cacheEnabled) {
        this.entityManagerDecorator = entityManagerDecorator;
        this.cacheEnabled = cacheEnabled;
    }

    public void saveChosenVersion(DeviceVersion version) {
        EntityManager entityManager = entityManagerDecorator.getEntityManager();
        try {
            ConfigurationEntity configurationEntity = new ConfigurationEntity(CONFIGURATION_KEY_DEVICE_VERSION, version.name());

            // The delete and the insert run in one transaction, so both take effect together on
            // commit.
            entityManager.getTransaction().begin();
                Metamodel metamodel = entityManager.getMetamodel();
                EntityType<ConfigurationEntity> configurationEntityType = metamodel.entity(ConfigurationEntity.class);
                Query deleteQuery = entityManager.createQuery("DELETE FROM ConfigurationEntity c WHERE c.key LIKE :key");
                deleteQuery.setParameter("key", "%"+CONFIGURATION_KEY_DEVICE_VERSION+"%").executeUpdate();
                entityManager.persist(configurationEntity);
            entityManager.getTransaction().commit();

            // Updated only after the commit succeeds, so a failed save leaves the earlier cached
            // entry in place.
            updateCache(configurationEntity);
        } catch (Exception e) {
            // Rolls back the open transaction and rethrows unchecked, so callers learn that the
            // save failed.
            EntityManagerDecorator.rollbackActive(entityManager);
            logger.error("Error in saving the device version", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Never empty: a cache miss goes to the database, and the result of that lookup is not cached.
     * No usable stored row yields mostRecent, which is V2.
     */
    public DeviceVersion getChosenVersion() {
        Optional<ConfigurationEntity> cachedVersionConfiguration = getFromCache(CONFIGURATION_KEY_DEVICE_VERSION);

        if (cacheEnabled && cachedVersionConfiguration.isPresent()) {
            return DeviceVersion.valueOf(cachedVersionConfiguration.get().getValue());
        }

        return findChosenVersion().orElse(DeviceVersion.mostRecent());
    }

    public Optional<DeviceVersion> findChosenVersion() {
        try {
            EntityManager entityManager = entityManagerDecorator.getEntityManager();
            TypedQuery<ConfigurationEntity> query = entityManager.createQuery("SELECT c FROM ConfigurationEntity c WHERE c.key LIKE :key", ConfigurationEntity.class);
            List<ConfigurationEntity> result = query
                    .setParameter("key", "%"+ CONFIGURATION_KEY_DEVICE_VERSION +"%")
                    .getResultList();

            // Exactly one row is required. Two or more count as no choice, so getChosenVersion
            // then falls back to V2.
            if (result.size() == 1) {
                return result.stream()
                        .findFirst()
                        .map(el -> DeviceVersion.valueOf(el.getValue()));
            } else if (result.size() > 1) {
                logger.error("Found {} number of configurations", result.size());
                return Optional.empty();
            } else {
                logger.debug("The user didn't do any device configuration on this machine yet");
                return Optional.empty();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            entityManagerDecorator.onCloseTransaction();
            return Optional.empty();
        }
    }

    /**
     * Deletes every ConfigurationEntity row, not just the device version, and clears the whole
     * cache after commit. On failure it rolls back and prints the error without rethrowing.
     */
    public void deleteConfigurations() {
        try {
            EntityManager entityManager = entityManagerDecorator.getEntityManager();
            entityManager.getTransaction().begin();
            Query query = entityManager.createQuery("DELETE FROM ConfigurationEntity");
            query.executeUpdate();
            entityManager.getTransaction().commit();
            emptyCache();
        } catch (Exception e) {
            EntityManagerDecorator.rollbackActive(entityManagerDecorator.getEntityManager());
            e.printStackTrace();
        }
    }

    private void updateCache(ConfigurationEntity configurationEntity) {
        cache.put(configurationEntity.getKey(), configurationEntity);
    }

    private Optional<ConfigurationEntity> getFromCache(String key) {
        if (cache.containsKey(key)) {
            return Optional.of(cache.get(key));
        }
        return Optional.empty();
    }

    private void emptyCache() {
        cache.clear();
    }
}
