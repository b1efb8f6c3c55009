package com.renritor.cloud.model;

/**
 * An account that a service, not a person, uses in a cloud.
 */
public interface CPCloudServiceAccount {
}
