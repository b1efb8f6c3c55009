// Stand-in for the host platform (org.jkiss.*): only what this plug-in calls, for local runs and tests.
package org.jkiss.dbeaver.model.secret;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's own secret store: private secrets kept in memory for the life of the host.
 */
public class LocalSecretController implements DBSSecretController {

    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    @Override
    public String getPrivateSecretValue(String secretId) {
        return secrets.get(secretId);
    }

    @Override
    public void setPrivateSecretValue(String secretId, String secretValue) {
        if (secretValue == null) {
            secrets.remove(secretId);
        } else {
            secrets.put(secretId, secretValue);
        }
    }
}
