// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model;

/**
 * A data source configuration kept outside the host's own files.
 */
public interface DBPExternalConfiguration {
}
