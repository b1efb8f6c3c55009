// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.Log;

/**
 * Reports each sub-task to a log.
 */
public class LoggingProgressMonitor implements DBRProgressMonitor {

    private final Log log;

    public LoggingProgressMonitor(Log log) {
        this.log = log;
    }

    @Override
    public void subTask(String name) {
        log.debug(name);
    }

    @Override
    public void worked(int work) {
    }
}
