/*
 * Describes one zone of a cloud by its id and display name.
 */
package com.renritor.cloud.model;

public interface CPCloudZone {

    String getZoneId();

    String getName();
}
