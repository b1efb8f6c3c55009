// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.api;

/**
 * Two-part id, such as a driver's provider id and driver id.
 */
public record CompositeObjectId(String primaryId, String secondaryId) {
}
