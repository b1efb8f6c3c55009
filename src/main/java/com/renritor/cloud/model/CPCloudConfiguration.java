package com.renritor.cloud.model;

/**
 * The settings of one cloud, read from the cloud configuration file; subclasses add their own fields.
 */
public class CPCloudConfiguration {

    /**
     * Gson fills this from the entry's "id" field, and it is part of every secret id of the
     * configuration.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
