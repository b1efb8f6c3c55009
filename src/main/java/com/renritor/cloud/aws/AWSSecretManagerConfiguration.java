/*
 * Holds the settings for keeping secrets in AWS Secrets Manager: name prefixes for private and
 * role secrets, an encryption key, a resource policy, a primary region, an edit-disabled flag and
 * discovery rules. A shared default instance is built from a policy template that denies
 * everything to any principal except the one whose ARN replaces the placeholder. Instances can be
 * built empty and filled through setters, or built with the five-argument constructor. Neither
 * constructor sets the discovery rules or the default discovery rule, and neither has a setter
 * here.
 */
package com.renritor.cloud.aws;

import java.util.Map;

public class AWSSecretManagerConfiguration {

    /**
     * Policy template that denies every action on every resource to any principal whose ARN
     * differs from the value substituted for the ${aws.PrincipalArn} placeholder; no substitution
     * happens in this class.
     */
    private static final String DEFAULT_SECRET_POLICY = "{\n" +
        "  \"Version\" : \"2012-10-17\",\n" +
        "  \"Statement\" : [ {\n" +
        "    \"Effect\" : \"Deny\",\n" +
        "    \"Principal\" : \"*\",\n" +
        "    \"Action\" : \"*\",\n" +
        "    \"Resource\" : \"*\",\n" +
        "    \"Condition\" : {\n" +
        "      \"ArnNotEquals\" : {\n" +
        "        \"aws:PrincipalArn\" : \"${aws.PrincipalArn}\"\n" +
        "      }\n" +
        "    }\n" +
        "  } ]\n" +
        "}\n";


    /**
     * Shared, mutable default with no encryption key; a setter call on it changes the value every
     * other user of this constant sees.
     */
    public static final AWSSecretManagerConfiguration DEFAULT_CONFIGURATION = new AWSSecretManagerConfiguration(
        "dbeaver/private",
        "dbeaver/role", //$NON-NLS-1$
        null,
        DEFAULT_SECRET_POLICY,
        AWSCloudConstants.BASE_DEFAULT_REGION_ID); //$NON-NLS-1$;

    public static final String DEFAULT_DISCOVERY_RULE = "default";

    private String privateSecretPrefix;
    private String roleSecretPrefix;
    private String encryptionKey;
    private String resourcePolicy;

    /**
     * Defaults to false on both constructors, so secret editing is allowed unless a setter turns
     * it off.
     */
    private boolean secretEditDisabled;

    private Map<String,String> discoveryRules;
    private String defaultDiscoveryRule;

    private String primaryRegion;

    public AWSSecretManagerConfiguration() {
    }

    /**
     * Leaves secretEditDisabled false and both discovery-rule fields null.
     */
    public AWSSecretManagerConfiguration(String privateSecretPrefix, String roleSecretPrefix, String encryptionKey, String resourcePolicy, String primaryRegion) {
        this.privateSecretPrefix = privateSecretPrefix;
        this.roleSecretPrefix = roleSecretPrefix;
        this.encryptionKey = encryptionKey;
        this.resourcePolicy = resourcePolicy;

        this.primaryRegion = primaryRegion;
    }

    public String getPrivateSecretPrefix() {
        return privateSecretPrefix;
    }

    public void setPrivateSecretPrefix(String privateSecretPrefix) {
        this.privateSecretPrefix = privateSecretPrefix;
    }

    public String getRoleSecretPrefix() {
        return roleSecretPrefix;
    }

    public void setRoleSecretPrefix(String roleSecretPrefix) {
        this.roleSecretPrefix = roleSecretPrefix;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getResourcePolicy() {
        return resourcePolicy;
    }

    public void setResourcePolicy(String resourcePolicy) {
        this.resourcePolicy = resourcePolicy;
    }

    public String getPrimaryRegion() {
        return primaryRegion;
    }

    public void setPrimaryRegion(String primaryRegion) {
        this.primaryRegion = primaryRegion;
    }

    public boolean isSecretEditDisabled() {
        return secretEditDisabled;
    }

    public void setSecretEditDisabled(boolean secretEditDisabled) {
        this.secretEditDisabled = secretEditDisabled;
    }

    /**
     * Returns the field itself rather than a copy, and null when nothing has filled it.
     */
    public Map<String, String> getDiscoveryRules() {
        return discoveryRules;
    }

    public String getDefaultDiscoveryRule() {
        return defaultDiscoveryRule;
    }

}
