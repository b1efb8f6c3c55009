package com.renritor.model.datasource.parameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data source's link to an external parameters provider: the provider, the secret to read and the
 * provider's settings.
 */
public class DBPDatasourceExternalParameters {

    private String providerId;
    private String secretName;
    /**
     * The constructor always replaces this default with its argument, so a null argument leaves
     * the configuration null.
     */
    private Map<String, Object> configuration = new LinkedHashMap<>();

    public DBPDatasourceExternalParameters(String providerId, String secretName, Map<String, Object> configuration) {
        this.providerId = providerId;
        this.secretName = secretName;
        this.configuration = configuration;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getSecretName() {
        return secretName;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
