// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.auth;

/**
 * A space a user signs in to (the host itself, a cloud); a session context keeps one session per space.
 */
public interface SMAuthSpace {
}
