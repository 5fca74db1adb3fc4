package com.melsavia.gafferscontrol.application.userconfiguration.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * One user setting, stored as a key and its value.
 */
@Entity
public class ConfigurationEntity {

    @Id
    private String key;

    private String value;

    /**
     * For the framework
     */
    public ConfigurationEntity() {
    }

    public ConfigurationEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
