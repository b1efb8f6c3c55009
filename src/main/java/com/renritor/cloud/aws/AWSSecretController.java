/*
 * Stores and reads per-user secrets in AWS Secrets Manager and discovers shared secrets through
 * configured filter rules. Each operation first resolves the configuration and AWS cloud through
 * getSecretManagerConfiguration and getAwsCloud. It then builds a short-lived
 * SecretsManagerClient, which the method closes with try-with-resources. Private secret ids are
 * expanded by getFullSecretId into names under either the assumed-role name or the user id and
 * domain, so the same short id maps to a different AWS secret per principal. authorize must run
 * first, because the session context and credentials provider it stores are read by id building,
 * token lookup and discovery.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloudUtils;
import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.auth.SMContextVariableResolver;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.runtime.LoggingProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecret;
import org.jkiss.dbeaver.model.secret.DBSSecretBrowser;
import org.jkiss.dbeaver.model.secret.DBSSecretControllerAuthorized;
import org.jkiss.dbeaver.model.secret.DBSSecretObject;
import org.jkiss.dbeaver.model.secret.DBSSecretValue;
import org.jkiss.dbeaver.runtime.DBSecurityException;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.PartitionMetadata;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import software.amazon.awssdk.services.secretsmanager.model.CreateSecretRequest;
import software.amazon.awssdk.services.secretsmanager.model.DeleteSecretRequest;
import software.amazon.awssdk.services.secretsmanager.model.Filter;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.InvalidRequestException;
import software.amazon.awssdk.services.secretsmanager.model.ListSecretsRequest;
import software.amazon.awssdk.services.secretsmanager.model.PutResourcePolicyRequest;
import software.amazon.awssdk.services.secretsmanager.model.ResourceExistsException;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;
import software.amazon.awssdk.services.secretsmanager.model.RestoreSecretRequest;
import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;
import software.amazon.awssdk.services.secretsmanager.model.UpdateSecretRequest;

/**
 * Writes are gated by the configuration's edit switch through checkEditEnabled. Reads, listing and
 * discovery keep working when edits are disabled.
 */
public class AWSSecretController implements DBSSecretControllerAuthorized, DBSSecretBrowser {
    private static final Log log = Log.getLog(AWSSecretController.class);

    public static final String FIELD_PREFIX_TAG = "tag.";
    /**
     * Fields that discovery rules may name directly. Each becomes an AWS ListSecrets filter with
     * the same key, and any other field that lacks the tag prefix makes discovery fail.
     */
    private static final Set<String> SECRET_FILTER_NAMES = Set.of(
        "name",
        "description",
        "primary-region",
        "owning-service",
        "all"
    );

    /**
     * Key read first as a data source extension and then as a project property, to choose which
     * configured discovery rule applies.
     */
    private static final String PROP_DISCOVERY_RULE = "secretDiscoveryRule";

    /**
     * Both are set only by authorize and are dereferenced without null checks, so secret methods
     * must not be called before authorize.
     */
    private SMSessionContext smSessionContext;
    private SMCredentialsProvider credentialsProvider;

    /**
     * Both are cached on first use by getAwsCloud and getAwsPrincipalARN and kept for the life of
     * this controller. getFullSecretId reads cloud directly and relies on an earlier getAwsCloud
     * call.
     */
    private AWSCloud cloud;
    private String awsPrincipalARN;

    // Groups: partition, account id, role name, session name
    private static final Pattern ASSUMED_ROLE_PATTERN = Pattern.compile("arn:(aws|aws-cn|aws-us-gov):sts::([0-9]+):assumed-role/(.+)/(.+)");

    /**
     * Called first by setPrivateSecretValue, deleteSecret and clearAllSecrets, so a disabled
     * configuration stops the change before any AWS client is built.
     */
    private void checkEditEnabled() throws DBException {
        if (getSecretManagerConfiguration().isSecretEditDisabled()) {
            throw new DBException("Secrets edit was disabled by server configuration");
        }
    }

    @Override
    public long getSupportedFeatures() throws DBException {
        boolean editEnabled = !getSecretManagerConfiguration().isSecretEditDisabled();
        // The base value 5 is always returned, and 2 is OR-ed in only when edits are enabled. The
        // result is 7 with edits on and 5 with edits off.
        return 5L
            | (editEnabled? 2L : 0L);
    }

    @Nullable
    @Override
    public String getPrivateSecretValue(String secretId) throws DBException {
        AWSSecretManagerConfiguration smc = getSecretManagerConfiguration();
        try {
            try (SecretsManagerClient client = getSecretsManagerClient()) {
                // The caller's short id is expanded to the per-principal full name, so the lookup
                // only reaches the current user's or role's secret.
                GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder().secretId(getFullSecretId(smc, secretId)).build();
                GetSecretValueResponse getSecretValueResponse = client.getSecretValue(getSecretValueRequest);
                return getSecretValueResponse.secretString();
            }
        } catch (ResourceNotFoundException e) {
            // A missing secret comes back as null rather than an error, so callers can treat
            // absence as an unset value. Failures other than the two caught here are wrapped in
            // DBException.
            return null;
        } catch (InvalidRequestException e) {
            // Secret removed without recovery (?)
            log.debug("Cannot read AWS secret: " + e.getMessage());
            return null;
        } catch (Exception e) {
            throw new DBException("Error reading secret value from AWS", e);
        }
    }

    @Override
    public void setPrivateSecretValue(String secretId, String secretValue) throws DBException {
        checkEditEnabled();

        // A null value means removal: the secret is deleted outright instead of being stored.
        if (secretValue == null) {
            deleteSecret(secretId);
        } else {
            AWSSecretManagerConfiguration smc = getSecretManagerConfiguration();
            try (SecretsManagerClient client = getSecretsManagerClient()) {
                try {
                    // Create is tried first. AWS answers with ResourceExistsException when the
                    // name is taken, which switches to an update of the existing value.
                    addSecret(smc, secretId, secretValue, client);
                } catch (ResourceExistsException e) {
                    updateSecret(smc, secretId, secretValue, client);
                } catch (InvalidRequestException e) {
                    // Secret removed without recovery. Try to restore before update
                    try {
                        // If the restore also fails, the original InvalidRequestException is
                        // rethrown instead of the restore error, so the caller sees why the create
                        // was rejected.
                        restoreSecret(smc, secretId, client);
                    } catch (Exception ex) {
                        throw e;
                    }
                    updateSecret(smc, secretId, secretValue, client);
                }
            } catch (Exception e) {
                // Failures from create, policy, restore or update, including the rethrown ones,
                // are wrapped here into a single DBException.
                throw new DBException("Error saving secret value to AWS", e);
            }
        }
    }

    @Override
    public List<DBSSecretValue> discoverCurrentUserSecrets(DBSSecretObject secretObject) throws DBException {
        AWSSecretManagerConfiguration smc = getSecretManagerConfiguration();
        Map<String, String> configRules = smc.getDiscoveryRules();
        if (CommonUtils.isEmpty(configRules)) {
            // No default rule - no discovery
            return List.of();
        }
        // Get rule name from datasource config
        String ruleName = null;
        // Rule-name precedence is the data source extension, then its project property, then the
        // configured default rule, then the built-in default constant. Objects that are not data
        // sources skip the first two steps.
        if (secretObject instanceof DBPDataSourceContainer ds) {
            ruleName = (String) ds.getExtension(PROP_DISCOVERY_RULE);
            if (CommonUtils.isEmpty(ruleName)) {
                ruleName = (String) ds.getProject().getProjectProperty(PROP_DISCOVERY_RULE);
            }
        }
        if (CommonUtils.isEmpty(ruleName)) {
            ruleName = CommonUtils.notNull(smc.getDefaultDiscoveryRule(), AWSSecretManagerConfiguration.DEFAULT_DISCOVERY_RULE);
        }
        String discoveryRules = configRules.get(ruleName);
        if (CommonUtils.isEmpty(discoveryRules)) {
            log.debug("Cannot find default discovery rule '" + ruleName + "'");
            // No default rule - no discovery
            return List.of();
        }
        SMContextVariableResolver secretVarResolver = new SMContextVariableResolver(new LoggingProgressMonitor(log), secretObject);
        // Rule text is comma-separated field=value pairs whose parts are resolved against the
        // secret object, e.g. "tag.team=dev,name=db1" yields conditions {tag.team: dev, name:
        // db1}. A pair that does not split into exactly two parts, such as one with no '=' or a
        // second '=', is logged and skipped. A duplicate field keeps the later value.
        String[] rules = discoveryRules.split(",");
        Map<String, String> conditions = new LinkedHashMap<>();
        for (String rule : rules) {
            String[] values = rule.split("=");
            if (values.length != 2) {
                log.debug("Invalid secret discovery rule: " + rule);
                continue;
            }
            conditions.put(
                GeneralUtils.replaceVariables(values[0], secretVarResolver),
                GeneralUtils.replaceVariables(values[1], secretVarResolver)
            );
        }
        if (conditions.isEmpty()) {
            log.debug("No secret search conditions");
            return List.of();
        }
        log.debug("Discover AWS secrets for conditions " + conditions);

        // When the object is a data source, the client can use that source's region and assumed
        // AWS role instead of the server-wide credentials.
        try (SecretsManagerClient client = getSecretsManagerClient(secretObject instanceof DBPDataSourceContainer ds ? ds : null)) {
            List<Filter> filters = new ArrayList<>();
            for (Map.Entry<String, String> sc : conditions.entrySet()) {
                String fieldName = sc.getKey();
                // A tag condition becomes two separate filters, e.g. tag.team=dev gives tag-key
                // [team] and tag-value [dev]. Plain fields from SECRET_FILTER_NAMES pass through
                // under their own key.
                if (fieldName.startsWith(FIELD_PREFIX_TAG)) {
                    filters.add(Filter.builder().key("tag-key").values(fieldName.substring(FIELD_PREFIX_TAG.length())).build());
                    filters.add(Filter.builder().key("tag-value").values(sc.getValue()).build());
                } else if (SECRET_FILTER_NAMES.contains(fieldName)) {
                    filters.add(Filter.builder().key(fieldName).values(sc.getValue()).build());
                } else {
                    throw new DBException("Field '" + fieldName + "' is not supported by AWS secret search API. Use tag.<tag-name>=<tag-value> or one of fields from " + SECRET_FILTER_NAMES);
                }
            }

            ListSecretsRequest lsRequest = ListSecretsRequest.builder().filters(filters).build();
            // Reads every page, so secrets past the first response are found too.
            List<SecretListEntry> secretList = client.listSecretsPaginator(lsRequest).stream()
                .flatMap(page -> page.secretList().stream()).toList();
            // Each discovered value is attributed to the active user, so discovery needs a user id
            // even though it reads shared secrets.
            SMCredentials activeUserCredentials = credentialsProvider.getActiveUserCredentials();
            if (activeUserCredentials == null || activeUserCredentials.getUserId() == null) {
                throw new DBException("No active user credentials found. Shared secrets are not accessible.");
            }
            List<DBSSecretValue> result = new ArrayList<>();
            // Each listed entry costs one extra GetSecretValue call, looked up by the entry name.
            // Ten matches mean ten value requests after the list pages are read.
            for (SecretListEntry sle : secretList) {
                DBSSecretValue secretValue = new DBSSecretValue(
                    activeUserCredentials.getUserId(),
                    sle.arn(),
                    sle.name(),
                    null
                );

                // Send request again for each found secret (just to get it's value)
                GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder().secretId(sle.name()).build();
                GetSecretValueResponse secretValueResponse = client.getSecretValue(getSecretValueRequest);
                secretValue.setValue(secretValueResponse.secretString());

                result.add(secretValue);
            }
            return result;
        } catch (Exception e) {
            // Filter errors such as an unsupported field also land here and are rewrapped with
            // their message appended.
            throw new DBException("Error during secrets discovery: " + e.getMessage(), e);
        }
    }

    @Override
    public void setSubjectSecretValue(String subjectId, DBSSecretObject secretObject, DBSSecretValue secretValue) throws DBException {
        throw new DBCFeatureNotSupportedException("Shared credentials edit not supported for AWS");
    }

    /**
     * Every write goes to AWS immediately, so nothing is buffered and there is nothing to flush.
     */
    @Override
    public void flushChanges() throws DBException {

    }

    @Override
    public List<DBSSecret> listSecrets(String path) throws DBException {
        try (SecretsManagerClient client = getSecretsManagerClient()) {
            ListSecretsRequest listSecretsRequest = ListSecretsRequest.builder().build();
            // Reads every page of secrets visible to the server credentials, without any per-user
            // prefix, and maps each entry to its ARN, name and description.
            return client.listSecretsPaginator(listSecretsRequest).stream()
                .flatMap(page -> page.secretList().stream())
                .map(this::mapToDBSSecret)
                .collect(Collectors.toList());
        }
    }

    @Override
    public DBSSecret getSecret(String secretId) throws DBException {
        AWSSecretManagerConfiguration smc = getSecretManagerConfiguration();
        try {
            try (SecretsManagerClient client = getSecretsManagerClient()) {
                // Uses the same per-principal full id as getPrivateSecretValue. A missing secret
                // returns null, and other errors are wrapped.
                GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder().secretId(getFullSecretId(smc, secretId)).build();
                GetSecretValueResponse secretValueResponse = client.getSecretValue(getSecretValueRequest);
                return new DBSSecret(secretValueResponse.secretString(), secretValueResponse.name());
            }
        } catch (ResourceNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new DBException("Error during secret read", e);
        }
    }

    private void addSecret(AWSSecretManagerConfiguration smc, String secretId, String secretValue, SecretsManagerClient client) throws DBException {
        String fullSecretId = getFullSecretId(smc, secretId);
        CreateSecretRequest.Builder createSecretRequestBuilder = CreateSecretRequest.builder().name(fullSecretId).secretString(secretValue);
        // The KMS key is set only when one is configured; otherwise AWS applies its default key.
        if (!CommonUtils.isEmpty(smc.getEncryptionKey())) {
            createSecretRequestBuilder.kmsKeyId(smc.getEncryptionKey());
        }

        CreateSecretRequest createSecretRequest = createSecretRequestBuilder.build();
        client.createSecret(createSecretRequest);
        // Falls back to the default configuration's policy. Only the aws.PrincipalArn variable is
        // given a value: the IAM role ARN for an assumed role, or the raw principal ARN otherwise.
        String resourcePolicy = CommonUtils.toString(smc.getResourcePolicy(), AWSSecretManagerConfiguration.DEFAULT_CONFIGURATION.getResourcePolicy());
        String assumedRole = getAwsPrincipalAssumedRole(true);
        String curUserARN = assumedRole != null ? assumedRole : awsPrincipalARN;

        if (!CommonUtils.isEmpty(resourcePolicy)) {
            resourcePolicy = GeneralUtils.replaceVariables(resourcePolicy, name -> {
                if ("aws.PrincipalArn".equals(name)) {
                    return curUserARN;
                }
                return null;
            });

            PutResourcePolicyRequest putResourcePolicyRequest = PutResourcePolicyRequest.builder()
                .secretId(fullSecretId)
                .resourcePolicy(resourcePolicy)
                .build();

            try {
                // If attaching the policy fails, the just-created secret is deleted by its short
                // id (deleteSecret expands it again) before rethrowing, so the secret is not left
                // without its policy. Cleanup errors are only logged.
                client.putResourcePolicy(putResourcePolicyRequest);
            } catch (Exception e) {
                // Remove secret if we can't set right policy. Otherwise it may lead to security violation.
                try {
                    deleteSecret(secretId);
                } catch (DBException ex) {
                    log.debug("Cannot cleanup secret", ex);
                }
                throw e;
            }
        }

    }

    private void restoreSecret(AWSSecretManagerConfiguration smc, String secretId, SecretsManagerClient client) throws DBException {
        RestoreSecretRequest restoreSecretRequest = RestoreSecretRequest.builder().secretId(getFullSecretId(smc, secretId)).build();
        // Cancels a scheduled deletion so that the update which follows can succeed.
        client.restoreSecret(restoreSecretRequest);
    }

    private void updateSecret(AWSSecretManagerConfiguration smc, String secretId, String newSecretValue, SecretsManagerClient client) throws DBException {
        UpdateSecretRequest updateSecretRequest = UpdateSecretRequest.builder().secretId(getFullSecretId(smc, secretId)).secretString(newSecretValue).build();
        client.updateSecret(updateSecretRequest);
    }

    @Override
    public void deleteSecret(String secretId) throws DBException {
        checkEditEnabled();
        AWSSecretManagerConfiguration smc = getSecretManagerConfiguration();
        try (SecretsManagerClient client = getSecretsManagerClient()) {
            // Forced deletion skips the AWS recovery window, so the name is free for an immediate
            // re-create. A secret that does not exist is silently ignored.
            DeleteSecretRequest deleteSecretRequest = DeleteSecretRequest.builder().secretId(getFullSecretId(smc, secretId)).forceDeleteWithoutRecovery(true).build();
            client.deleteSecret(deleteSecretRequest);
        } catch (ResourceNotFoundException e) {
            // Nothing to delete
        } catch (Exception e) {
            throw new DBException("Error during secret delete", e);
        }
    }

    @Override
    public void clearAllSecrets(String keyPrefix) throws DBException {
        checkEditEnabled();
        // The prefix is expanded like any secret id, e.g. keyPrefix "conn" for user u1 with prefix
        // p becomes p/u1/domain/conn, so only this principal's secrets match.
        String fullPrefix = getFullSecretId(getSecretManagerConfiguration(), keyPrefix);
        try (SecretsManagerClient client = getSecretsManagerClient()) {
            // Every page of the secret list is read and filtered by name here in the client.
            // Matches are deleted by ARN without recovery, one request each.
            List<SecretListEntry> secretList = client.listSecretsPaginator().stream()
                .flatMap(page -> page.secretList().stream()).toList();
            for (SecretListEntry entry : secretList) {
                if (entry.name().startsWith(fullPrefix)) {
                    client.deleteSecret(DeleteSecretRequest.builder().secretId(entry.arn()).forceDeleteWithoutRecovery(true).build());
                }
            }
        }
    }

    @Override
    public void authorize(@NotNull SMCredentialsProvider credentialsProvider, @NotNull SMSessionContext smSessionContext) throws DBException {
        this.smSessionContext = smSessionContext;
        this.credentialsProvider = credentialsProvider;
    }

    @NotNull
    private String getFullSecretId(@NotNull AWSSecretManagerConfiguration smc, @NotNull String secretId) throws DBException {
        // With prefix "p", user u1 in domain d and key k give p/u1/d/k, while an assumed role
        // named Admin gives p/Admin/k. If both the configured and default prefixes are null, the
        // leading segment is dropped. An active user is required even for role keys.
        SMCredentials activeUserCredentials = credentialsProvider.getActiveUserCredentials();
        if (activeUserCredentials == null) {
            throw new DBSecurityException("No active user in session. Private secrets are not available.");
        }

        boolean isRoleKey = isAwsPrincipalAssumedRole();

        StringBuilder fullId = new StringBuilder();
        AWSSecretManagerConfiguration defConfig = AWSSecretManagerConfiguration.DEFAULT_CONFIGURATION;
        String secretNamePrefix = isRoleKey ?
            CommonUtils.toString(smc.getRoleSecretPrefix(), defConfig.getRoleSecretPrefix()) :
            CommonUtils.toString(smc.getPrivateSecretPrefix(), defConfig.getPrivateSecretPrefix());
        if (secretNamePrefix != null) {
            fullId.append(secretNamePrefix).append("/");
        }
        if (isRoleKey) {
            fullId.append(getAwsPrincipalAssumedRole(false));
        } else {
            fullId.append(activeUserCredentials.getUserId()).append("/");
            // Reads the cloud field, which was set by getAwsCloud when the caller obtained smc
            // through getSecretManagerConfiguration.
            AWSCloudSession awsCloudSession = getAwsCloudSession(cloud);
            String authTypeOrDomain = awsCloudSession.getSessionPrincipal().getUserDomain();
            fullId.append(authTypeOrDomain);
        }
        fullId.append("/").append(secretId);
        return fullId.toString();
    }

    @NotNull
    private AWSSecretManagerConfiguration getSecretManagerConfiguration() throws DBException {
        AWSSecretManagerConfiguration smc = getAwsCloud().getCloudConfiguration().getSecretManagerConfiguration();
        // A missing secret manager section falls back to the shared default configuration, so
        // callers never receive null.
        return smc != null ? smc : AWSSecretManagerConfiguration.DEFAULT_CONFIGURATION;
    }

    private boolean isAwsPrincipalAssumedRole() throws DBException {
        return ASSUMED_ROLE_PATTERN.matcher(getAwsPrincipalARN()).matches();
    }

    private String getAwsPrincipalARN() throws DBException {
        // Resolved once per controller: the ARN is taken from the cloud session, or from an STS
        // GetCallerIdentity call when the session has none, and then cached.
        if (awsPrincipalARN == null) {
            AWSCloud cloud = getAwsCloud();
            AWSCloudSession awsCloudSession = getAwsCloudSession(cloud);
            awsPrincipalARN = awsCloudSession.getArn();
            if (CommonUtils.isEmpty(awsPrincipalARN)) {
                awsPrincipalARN = cloud.readGetCallerIdentity(new VoidProgressMonitor(), awsCloudSession).arn();
            }
        }
        return awsPrincipalARN;
    }

    private String getAwsPrincipalAssumedRole(boolean fullARN) throws DBException {
        Matcher matcher = ASSUMED_ROLE_PATTERN.matcher(getAwsPrincipalARN());
        if (matcher.matches()) {
            String accountID = matcher.group(2);
            String roleName = matcher.group(3);
            if (fullARN) {
                // Group 2 is the account and group 3 the role, e.g.
                // arn:aws:sts::123456789012:assumed-role/Admin/s1 yields Admin, or
                // arn:<partition>:iam::123456789012:role/Admin when fullARN is set. The greedy
                // groups put any extra slash-separated parts into the role name. Principals that
                // are not assumed roles get null.
                return "arn:" + getArnPartition() + ":iam::" + accountID + ":role/" + roleName;
            }
            return roleName;
        }
        return null;
    }

    private SecretsManagerClient getSecretsManagerClient() throws DBException {
        return getSecretsManagerClient(null);
    }

    @NotNull
    private SecretsManagerClient getSecretsManagerClient(@Nullable DBPDataSourceContainer dataSource) throws DBException {
        AWSCloud cloud = getAwsCloud();
        // By default the client uses the secret manager's primary region and the cloud session's
        // IAM credentials.
        String primaryRegion = getSecretManagerConfiguration().getPrimaryRegion();
        Region region = Region.of(primaryRegion);

        AWSCloudSession awsCloudSession = getAwsCloudSession(cloud);
        AwsCredentialsProvider awsCredentialsProvider = awsCloudSession.getIamCredentials().getAuthCredentialsProvider(
            new VoidProgressMonitor(), null, primaryRegion);

        if (dataSource != null) {
            // Assume DS role
            DBAAuthCredentials dsCredentials = dataSource.getConnectionConfiguration().getAuthModel().loadCredentials(dataSource, dataSource.getConnectionConfiguration());
            // Only AWS-authenticated data sources change the client. A non-empty data source
            // region replaces the primary region, and the base credentials are used to assume that
            // source's account role, passing the primary session's JWT token.
            if (dsCredentials instanceof AuthModelAWSCredentials awsCredentials) {
                String dsRegion = awsCredentials.getRegion();
                if (!CommonUtils.isEmpty(dsRegion)) {
                    region = Region.of(dsRegion);
                }
                String jwtToken = getCurrentSessionAccessToken();
                awsCredentialsProvider = awsCredentials.assumeAccountRole(new VoidProgressMonitor(), awsCredentialsProvider, region.id(), jwtToken);
            }
        }

        return SecretsManagerClient.builder()
                .region(region)
                .credentialsProvider(awsCredentialsProvider)
                .build();
    }

    private String getCurrentSessionAccessToken() throws DBException {
        // Looks up the session for the primary auth space. It returns null when there is none, and
        // otherwise returns the jwt-token attribute as a string.
        SMSession mainSession = smSessionContext.getSpaceSession(
            new LoggingProgressMonitor(log), smSessionContext.getPrimaryAuthSpace(), false);
        if (mainSession == null) {
            return null;
        }
        return CommonUtils.toString(SMAuthUtils.findAuthAttribute(mainSession, "jwt-token"));
    }

    @NotNull
    private AWSCloudSession getAwsCloudSession(AWSCloud cloud) throws DBException {
        SMSession cloudSession = smSessionContext.getSpaceSession(
            new LoggingProgressMonitor(log), cloud, true
        );
        // Any session that is not an AWSCloudSession, including none, means the user has not
        // signed in to AWS.
        if (cloudSession instanceof AWSCloudSession awsCloudSession) {
            return awsCloudSession;
        }
        throw new DBException("AWS cloud session not found. You need to authenticate in AWS cloud to use AWS secret manager.");
    }

    @NotNull
    private AWSCloud getAwsCloud() throws DBException {
        // Resolved by the fixed cloud id "AWS" and cached. If that cloud is missing, every secret
        // operation fails with an error.
        if (cloud == null) {
            // Make sure we have a cloud instance
            cloud = (AWSCloud) CPCloudUtils.getCloud("AWS");
            if (cloud == null) {
                throw new DBException("AWS cloud not found. AWS secret manager disabled.");
            }
        }
        return cloud;
    }

    private DBSSecret mapToDBSSecret(SecretListEntry secretListEntry) {
        DBSSecret dbSecret = new DBSSecret();
        // The secret id is the entry's ARN, as in discoverCurrentUserSecrets.
        dbSecret.setId(secretListEntry.arn());
        dbSecret.setName(secretListEntry.name());
        dbSecret.setDescription(secretListEntry.description());
        return dbSecret;
    }

    private String getArnPartition() throws DBException {
        // The partition comes from the configured STS region rather than from the principal ARN,
        // and fills the arn:<partition> slot of the role ARN.
        return PartitionMetadata.of(getAwsCloud().getCloudConfiguration().getStsRegion()).id();
    }
}
