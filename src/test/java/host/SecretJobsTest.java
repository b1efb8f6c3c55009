/*
 * Exercises the AWS secret controller through the host: private secrets kept under a per-user
 * prefix, clearing by prefix, restoring a secret scheduled for deletion, refusing edits, per-role
 * paths, discovery rules, key storage and reading connection parameters. One host and its
 * secret-manager configuration are shared across the class, and allowEdits clears the edit flag
 * after each test. awsClient checks what was actually stored by going straight to the service with
 * the SDK.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSSecretManagerConfiguration;
import com.renritor.cloud.registry.BaseCloudConfigurationProvider;
import com.renritor.cloud.registry.CloudProviderRegistry;
import com.renritor.model.datasource.DataSourceDescriptorPRO;

import java.nio.file.Path;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.impl.LocalSessionContext;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretControllerAuthorized;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

class SecretJobsTest {

    /**
     * Private secrets of the session user are stored by name under this path.
     */
    private static final String USER_PREFIX = "renritor/private/alice/local/";

    @TempDir
    static Path workspace;
    static TestHost host;
    /**
     * This is the host's live configuration object, so changing the edit flag or the discovery
     * rules affects the running host immediately.
     */
    static AWSSecretManagerConfiguration secretManager;

    @BeforeAll
    static void openHost() throws Exception {
        host = TestHost.open(workspace);
        secretManager = host.host.getCloud().getCloudConfiguration().getSecretManagerConfiguration();
    }

    @AfterEach
    void allowEdits() {
        secretManager.setSecretEditDisabled(false);
    }

    /**
     * Built with fixed region and keys for direct inspection. Each use closes the client in
     * try-with-resources.
     */
    private static SecretsManagerClient awsClient() {
        return SecretsManagerClient.builder().region(Region.US_EAST_1)
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIASTANDINEXAMPLE1", "key"))).build();
    }

    @Test
    void privateSecretsAreKeptInSecretsManagerUnderTheUsersId() throws Exception {
        // A missing secret prints an empty string rather than failing.
        assertEquals("", host.run("secret-get", "db"));
        host.run("secret-set", "db", "one");
        // A second set overwrites the value instead of creating another secret.
        host.run("secret-set", "db", "two");
        assertEquals("two\n", host.run("secret-get", "db"));
        assertTrue(host.run("secret-show", "db").startsWith(USER_PREFIX + "db id="));
        // Secrets Manager ARNs end in the secret name plus a dash and a suffix, so only the prefix
        // up to the dash is matched.
        assertTrue(host.run("secret-list").contains(USER_PREFIX + "db id=arn:aws:secretsmanager:us-east-1:123456789012:secret:" + USER_PREFIX + "db-"));
        try (SecretsManagerClient client = awsClient()) {
            // The stored resource policy names the user's IAM principal ARN.
            assertTrue(client.getResourcePolicy(b -> b.secretId(USER_PREFIX + "db")).resourcePolicy()
                .contains("\"aws:PrincipalArn\" : \"arn:aws:iam::123456789012:user/alice\""));
        }
        host.run("secret-delete", "db");
        assertEquals("", host.run("secret-get", "db"));
        // After deletion, get prints nothing and show reports that there is no secret.
        assertEquals("No secret\n", host.run("secret-show", "db"));
    }

    @Test
    void clearDeletesOnlyTheUsersSecretsUnderThePrefix() throws Exception {
        host.run("secret-set", "clear/a", "1");
        host.run("secret-set", "keep/b", "2");
        // Only the user's secrets under clear/ are removed. keep/b and the shared secret stay.
        host.run("secret-clear", "clear/");
        String list = host.run("secret-list");
        assertFalse(list.contains(USER_PREFIX + "clear/a"));
        assertTrue(list.contains(USER_PREFIX + "keep/b"));
        assertTrue(list.contains("shared/db/orders"));
    }

    @Test
    void aSecretMarkedForDeletionIsRestoredThenUpdated() throws Exception {
        host.run("secret-set", "restored", "old");
        try (SecretsManagerClient client = awsClient()) {
            // Deleting without force leaves the secret scheduled for deletion, which hides it from
            // get.
            client.deleteSecret(b -> b.secretId(USER_PREFIX + "restored"));
        }
        assertEquals("", host.run("secret-get", "restored"));
        // Setting it again restores the scheduled secret and then writes the new value.
        host.run("secret-set", "restored", "new");
        assertEquals("new\n", host.run("secret-get", "restored"));
    }

    @Test
    void editDisabledRefusesChangesAndDropsTheEditFeature() throws Exception {
        assertEquals("features=7\n", host.run("features"));
        secretManager.setSecretEditDisabled(true);
        // Disabling edits changes the printed feature value from 7 to 5.
        assertEquals("features=5\n", host.run("features"));
        // Set, delete and clear all fail with the same message.
        for (String[] command : new String[][]{{"secret-set", "x", "1"}, {"secret-delete", "x"}, {"secret-clear", "x"}}) {
            assertEquals("Secrets edit was disabled by server configuration",
                assertThrows(DBException.class, () -> host.run(command)).getMessage());
        }
    }

    @Test
    void assumedRolesKeepSecretsPerRoleAndAnonymousUsersAreRefused() throws Exception {
        var credentials = host.host.getCloud().getCloudConfiguration().getDefaultCredentials();
        // The shared default credentials are switched for one call, and the finally block restores
        // them so later tests keep the user path.
        credentials.setAwsAccessKey("ASIASTANDINROLE0001");
        try {
            host.run("secret-set", "role-secret", "r");
            try (SecretsManagerClient client = awsClient()) {
                // With these credentials the secret lands under a role path instead of the user
                // prefix.
                assertEquals("r", client.getSecretValue(b -> b.secretId("renritor/role/analyst/role-secret")).secretString());
                assertTrue(client.getResourcePolicy(b -> b.secretId("renritor/role/analyst/role-secret")).resourcePolicy()
                    .contains("arn:aws:iam::123456789012:role/analyst"));
            }
        } finally {
            credentials.setAwsAccessKey("AKIASTANDINEXAMPLE1");
        }
        DBSSecretController anonymous = host.host.createSecretController("aws");
        LocalSessionContext noUser = new LocalSessionContext();
        ((DBSSecretControllerAuthorized) anonymous).authorize(noUser, noUser);
        DBException refused = assertThrows(DBException.class, () -> anonymous.getPrivateSecretValue("db"));
        assertEquals("No active user in session. Private secrets are not available.", refused.getCause().getMessage());
    }

    @Test
    void discoveryFindsSecretsByTheDataSourcesRule() throws Exception {
        // The live rules map: each put changes what the next discovery finds.
        Map<String, String> rules = secretManager.getDiscoveryRules();
        DataSourceDescriptorPRO crm = host.host.getDataSource("crm");
        DBSSecretController controller = host.host.createSecretController("aws");
        String crmSecret = "arn:aws:secretsmanager:us-east-1:123456789012:secret:shared/db/crm-";

        rules.put("default", "tag.team=support,broken,also=a=b");
        // the project's rule finds crm's secret; only the data source's own rule finds orders'
        assertTrue(host.run("secret-discover", "orders").startsWith(
            "arn:aws:secretsmanager:us-east-1:123456789012:secret:shared/db/orders-"));
        assertTrue(controller.discoverCurrentUserSecrets(crm).getFirst().getId().startsWith(crmSecret));
        // ${datasource.id} is replaced by the data source's id, so for crm the name rule reaches
        // its shared secret.
        rules.put("default", "name=shared/db/${datasource.id}");
        assertEquals("{\"dbname\":\"crm\"}", controller.discoverCurrentUserSecrets(crm).getFirst().getValue());
        rules.put("default", "tag.team=support,name=shared/db/orders");
        // Both filters must hold together, and for crm nothing satisfies them.
        assertTrue(controller.discoverCurrentUserSecrets(crm).isEmpty());
        rules.put("default", "owner=alice");
        // A field the search API cannot filter on raises an error instead of returning nothing.
        assertTrue(assertThrows(DBException.class, () -> controller.discoverCurrentUserSecrets(crm))
            .getMessage().contains("Field 'owner' is not supported by AWS secret search API"));
        rules.remove("default");
        // Without a project rule crm has no rule of its own, so nothing is found.
        assertTrue(controller.discoverCurrentUserSecrets(crm).isEmpty());
    }

    @Test
    void keysAreSavedInTheHostsSecretStoreButNotInAws() throws Exception {
        // With the platform's local secret controller, the keys command saves and reloads both
        // keys.
        assertEquals("saved=true\nloaded=true\nkeys=[access-key, secret-key]\n", host.run("keys"));

        @SuppressWarnings("unchecked")
        BaseCloudConfigurationProvider<AWSCloudConfiguration> provider =
            CloudProviderRegistry.getInstance().getCloudProvider("aws").getConfigurationProvider();
        AWSCloudConfiguration sessionCredentials = new Gson().fromJson(
            "{\"id\": \"s\", \"defaultCredentials\": {\"sessionCredentials\": true}}", AWSCloudConfiguration.class);
        // For a session-credentials configuration, saving reports success but loading reports
        // false.
        assertTrue(provider.saveConfiguration(sessionCredentials));
        assertFalse(provider.loadConfiguration(sessionCredentials));

        // With the AWS controller installed, keys are neither saved nor loaded. The finally block
        // puts a local controller back for the rest of the class.
        DBWorkbench.getPlatform().setSecretController(host.host.createSecretController("aws"));
        try {
            assertEquals("saved=false\nloaded=false\nkeys=[]\n", host.run("keys"));
        } finally {
            DBWorkbench.getPlatform().setSecretController(new org.jkiss.dbeaver.model.secret.LocalSecretController());
        }
    }

    @Test
    void paramsReadsTheSecretOfTheOnlyCloudAndMapsItsNames() throws Exception {
        // Reads the secret through the class's only cloud and prints its fields under the
        // connection parameter names.
        assertEquals("cloud=aws-main\n{database=orders, user=app, password=pw}\n", host.run("params", "shared/db/orders"));
        assertTrue(assertThrows(DBException.class, () -> host.run("params", "missing")).getMessage().startsWith("Error reading AWS secret"));
        // Naming a cloud that does not exist fails with this message.
        assertEquals("Aws cloud other not found", assertThrows(DBException.class, () -> host.run("params", "shared/db/orders", "other")).getMessage());
    }
}
