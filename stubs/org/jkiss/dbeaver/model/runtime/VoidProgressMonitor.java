// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.runtime;

/**
 * Reports progress nowhere.
 */
public class VoidProgressMonitor implements DBRProgressMonitor {

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
    }
}
