// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.secret;

/**
 * An object whose secrets a secret controller keeps.
 */
public interface DBSSecretObject {
}
