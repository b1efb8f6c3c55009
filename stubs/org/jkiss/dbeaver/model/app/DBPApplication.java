// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.app;

public class DBPApplication {

    private boolean multiuser;

    public boolean isMultiuser() {
        return multiuser;
    }

    public void setMultiuser(boolean multiuser) {
        this.multiuser = multiuser;
    }
}
