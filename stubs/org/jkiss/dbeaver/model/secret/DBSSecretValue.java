// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.secret;

/**
 * A secret's value, with the subject it belongs to.
 */
public class DBSSecretValue {

    private final String subjectId;
    private final String id;
    private final String displayName;
    private String value;

    public DBSSecretValue(String subjectId, String id, String displayName, String value) {
        this.subjectId = subjectId;
        this.id = id;
        this.displayName = displayName;
        this.value = value;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
