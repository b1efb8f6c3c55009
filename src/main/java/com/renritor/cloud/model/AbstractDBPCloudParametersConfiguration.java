package com.renritor.cloud.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a parameters provider for one cloud: which cloud to read from, and how the names it reads
 * map onto connection fields.
 */
public abstract class AbstractDBPCloudParametersConfiguration {

    private final String providerId;
    private final String configId;
    private String cloudId;
    /**
     * Transient, so Gson skips it: a configuration that Gson fills from JSON keeps the rules that
     * its constructor or subclass added.
     */
    protected final transient MappingRule mappingRule = new MappingRule();

    protected AbstractDBPCloudParametersConfiguration(String providerId, String configId) {
        this.providerId = providerId;
        this.configId = configId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public MappingRule getMappingRule() {
        return mappingRule;
    }

    /**
     * Renames parameters from the names a provider reads to the connection's field names.
     */
    public static class MappingRule {

        private final Map<String, String> rules = new LinkedHashMap<>();

        public void addRule(String from, String to) {
            // A second rule for the same source name replaces the target but keeps the name's
            // first position.
            rules.put(from, to);
        }

        /**
         * The parameters with each mapped name replaced; names without a rule stay as they are.
         */
        public Map<String, String> apply(Map<String, String> parameters) {
            Map<String, String> result = new LinkedHashMap<>();
            // When two names map to one target, the later parameter wins. Example: rules a->x and
            // b->x on {a=1, b=2} give {x=2}.
            parameters.forEach((name, value) -> result.put(rules.getOrDefault(name, name), value));
            return result;
        }
    }
}
