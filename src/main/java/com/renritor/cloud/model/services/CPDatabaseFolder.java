package com.renritor.cloud.model.services;

/**
 * A folder that groups a cloud service's database instances.
 */
public interface CPDatabaseFolder {
}
