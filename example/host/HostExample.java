// Example host: does the host's part for this plug-in (workspace, user session, settings) and runs its jobs.
package host;

import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudExplorer;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSDeployment;
import com.renritor.cloud.model.AbstractDBPCloudParametersConfiguration;
import com.renritor.cloud.registry.BaseCloudConfigurationProvider;
import com.renritor.cloud.registry.CloudProviderRegistry;
import com.renritor.model.datasource.DataSourceDescriptorPRO;
import com.renritor.model.datasource.parameters.DBPAbstractParametersProvider;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.secret.DBSSecret;
import org.jkiss.dbeaver.model.secret.DBSSecretBrowser;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretValue;
import org.jkiss.dbeaver.registry.PluginRegistry;

import software.amazon.awssdk.regions.Region;

/**
 * Runs one job of the plug-in as its host would: {@code WORKSPACE COMMAND [ARGS]}. The AWS SDK is pointed at
 * AWS, or at the stand-in, through its own settings (aws.endpointUrl, aws.ec2MetadataServiceEndpoint).
 */
public class HostExample {

    /**
     * Printed by main when arguments are missing, and appended to unknown-command and
     * missing-argument errors.
     */
    private static final String USAGE = """
        Usage: WORKSPACE COMMAND [ARGS]
          clouds                  the AWS clouds with their zones and STS region
          regions                 the regions of the cloud's configuration, and its default regions' partition check
          explore SERVICE         the instances of SERVICE in the cloud's zones (rds, redshift, documentdb, keyspaces,
                                  dynamodb, athena, elasticache, neptune, timestream, dsql)
          find SERVICE ZONE ID    one instance
          auth                    the cloud session's auth parameters for each data source, then closes the session
          secret-set ID VALUE     the user's private secret in AWS Secrets Manager (also secret-get ID, secret-delete ID,
                                  secret-show ID, secret-list, secret-clear PREFIX, features)
          secret-discover DATASOURCE  the secrets that the discovery rule of the data source finds
          keys                    saves the cloud's static keys in the host's secret controller and loads them back
          params SECRET [CLOUD]   a data source's parameters read from the secret by the registered parameters provider
          deploy                  the EC2 deployment's identifiers and its marketplace check
        """;

    private final ExampleHost host;
    private final PrintStream out;

    /**
     * Every command writes its results to out; only errors and usage go to System.err.
     */
    public HostExample(ExampleHost host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    /**
     * Exit code 2 means too few arguments and 1 a DBException or RuntimeException; any other
     * exception, such as an IOException while reading host.json, leaves main uncaught.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.print(USAGE);
            System.exit(2);
        }
        try {
            // Dropping the workspace folder makes the command args[0] of run, e.g. "ws find rds
            // us-east-1 db1" becomes run("find", "rds", "us-east-1", "db1").
            new HostExample(new ExampleHost(Path.of(args[0])), System.out).run(Arrays.copyOfRange(args, 1, args.length));
        } catch (DBException | RuntimeException e) {
            System.err.println("Error: " + describe(e));
            System.exit(1);
        }
    }

    /**
     * The messages of the error and its causes.
     */
    static String describe(Throwable error) {
        // String.valueOf turns a null message into "null" where the StringBuilder constructor
        // would throw; each cause adds ": " and its message, e.g. a DBException "No data source
        // 'x'" with no cause prints just that text.
        StringBuilder text = new StringBuilder(String.valueOf(error.getMessage()));
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
            text.append(": ").append(cause.getMessage());
        }
        return text.toString();
    }

    /**
     * Each command builds what it needs afresh, a new secret controller for each secrets() call,
     * so nothing carries over from one run to the next except the host's context.
     */
    public void run(String... args) throws Exception {
        switch (args[0]) {
            case "clouds" -> clouds();
            case "regions" -> regions();
            case "explore" -> explore(arg(args, 1));
            case "find" -> find(arg(args, 1), arg(args, 2), arg(args, 3));
            case "auth" -> auth();
            case "secret-set" -> secrets().setPrivateSecretValue(arg(args, 1), arg(args, 2));
            // A null value prints nothing, so an absent secret and an empty output look the same.
            case "secret-get" -> {
                String value = secrets().getPrivateSecretValue(arg(args, 1));
                if (value != null) {
                    out.println(value);
                }
            }
            // The cast throws ClassCastException, which main reports, when the controller cannot
            // browse secrets.
            case "secret-delete" -> ((DBSSecretBrowser) secrets()).deleteSecret(arg(args, 1));
            case "secret-show" -> print(((DBSSecretBrowser) secrets()).getSecret(arg(args, 1)));
            case "secret-list" -> {
                for (DBSSecret secret : ((DBSSecretBrowser) secrets()).listSecrets(null)) {
                    print(secret);
                }
            }
            case "secret-clear" -> secrets().clearAllSecrets(arg(args, 1));
            case "features" -> out.println("features=" + secrets().getSupportedFeatures());
            case "secret-discover" -> {
                for (DBSSecretValue secret : secrets().discoverCurrentUserSecrets(host.getDataSource(arg(args, 1)))) {
                    out.println(secret.getId() + " name=" + secret.getDisplayName() + " user=" + secret.getSubjectId() + " value=" + secret.getValue());
                }
            }
            case "keys" -> keys();
            // The cloud argument is optional, so it is read directly instead of through arg, which
            // would throw.
            case "params" -> params(arg(args, 1), args.length > 2 ? args[2] : null);
            case "deploy" -> deploy();
            default -> throw new DBException("Unknown command '" + args[0] + "'\n" + USAGE);
        }
    }

    /**
     * The index counts from the command, e.g. "find rds" lacks index 2 and fails with "Missing
     * argument 2 of 'find'".
     */
    private static String arg(String[] args, int index) throws DBException {
        if (index >= args.length) {
            throw new DBException("Missing argument " + index + " of '" + args[0] + "'\n" + USAGE);
        }
        return args[index];
    }

    /**
     * The AWS secret controller, which the plug-in registers, authorized for the host's user.
     */
    private DBSSecretController secrets() throws DBException {
        // A new controller on each call, looked up and authorized by
        // ExampleHost.createSecretController.
        return host.createSecretController("aws");
    }

    /**
     * The description is appended only when it is not null.
     */
    private void print(DBSSecret secret) {
        out.println(secret == null ? "No secret" : secret.getName() + " id=" + secret.getId() +
            (secret.getDescription() == null ? "" : " description=" + secret.getDescription()));
    }

    /**
     * Round trip through the AWS configuration provider: the cloud's configuration is saved, then
     * loaded into a fresh object, and only which key parts came back is printed, never their
     * values.
     */
    private void keys() throws DBException {
        @SuppressWarnings("unchecked")
        BaseCloudConfigurationProvider<AWSCloudConfiguration> provider =
            CloudProviderRegistry.getInstance().getCloudProvider("aws").getConfigurationProvider();
        AWSCloudConfiguration configuration = host.getCloud().getCloudConfiguration();
        out.println("saved=" + provider.saveConfiguration(configuration));
        // Only the id is copied, so any credentials in fresh after loading came from the provider;
        // the field initializer makes getDefaultCredentials non-null before the load.
        AWSCloudConfiguration fresh = new AWSCloudConfiguration();
        fresh.setId(configuration.getId());
        out.println("loaded=" + provider.loadConfiguration(fresh));
        AuthModelAWSCredentials credentials = fresh.getDefaultCredentials();
        List<String> keys = new ArrayList<>();
        if (credentials.getAwsAccessKey() != null) {
            keys.add("access-key");
        }
        if (credentials.getAwsSecretKey() != null) {
            keys.add("secret-key");
        }
        if (credentials.getAwsSessionToken() != null) {
            keys.add("session-token");
        }
        out.println("keys=" + keys);
    }

    /**
     * Reads the parameters of the first data source that has external parameters, from the given secret and,
     * when given, cloud.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void params(String secretName, String cloudId) throws DBException {
        // The first data source with an external parameters config is used; the others are
        // ignored.
        DataSourceDescriptorPRO dataSource = host.settings.dataSources.stream()
            .filter(ds -> ds.getExternalParametersConfig() != null).findFirst()
            .orElseThrow(() -> new DBException("No data source with external parameters"));
        DBPDatasourceExternalParameters external = dataSource.getExternalParametersConfig();
        // The copy keeps the order of the entries and lets cloudId be added without changing the
        // data source's original map.
        Map<String, Object> configuration = new LinkedHashMap<>(external.getConfiguration());
        if (cloudId != null) {
            configuration.put("cloudId", cloudId);
        }
        // The new config keeps the provider id, takes the secret name from the command line and is
        // set on the data source before readParameters, which reads it from there.
        external = new DBPDatasourceExternalParameters(external.getProviderId(), secretName, configuration);
        dataSource.setExternalParametersConfig(external);

        // The provider id selects the extension "parametersProvider." plus that id.
        DBPAbstractParametersProvider provider = PluginRegistry.createExtension(
            "parametersProvider." + external.getProviderId(), DBPAbstractParametersProvider.class);
        Map<String, String> parameters = provider.readParameters(host.monitor, dataSource);
        // The class of the provider's default configuration is the type into which the external
        // parameters are read.
        AbstractDBPCloudParametersConfiguration providerConfiguration =
            provider.getConfiguration(external, provider.createDefaultConfiguration().getClass());
        out.println("cloud=" + providerConfiguration.getCloudId());
        out.println(providerConfiguration.getMappingRule().apply(parameters));
    }

    private void deploy() throws DBException {
        // The empty braces make an anonymous subclass of AWSDeployment over host.json's
        // deployment; initializeProductIntegration runs before any getter or validation.
        AWSDeployment deployment = new AWSDeployment(host.settings.deployment) {
        };
        deployment.initializeProductIntegration();
        AWSCloudConfiguration configuration = host.getCloud().getCloudConfiguration();
        out.println("auto-registration accounts=" + Arrays.toString(configuration.getAutoRegistrationAccounts()) +
            " default regions=" + Arrays.toString(configuration.getDefaultRegions()));
        out.println("type=" + deployment.getDeploymentType() + " deployment=" + deployment.getDeploymentIdentifier() +
            " region=" + deployment.getRegionIdentifier() + " host=" + deployment.getHostIdentifier() +
            " account=" + deployment.getAccountIdentifier());
        out.println("app info=" + deployment.getAppInfoDetails());
        out.println("tech support=" + deployment.getTechSupportLinkParametersTemplate());
        // A refused validation is printed instead of ending the command, so the auto-licensed line
        // still appears; the product line prints only when validation passes.
        try {
            deployment.validateProductIntegration();
            out.println("marketplace product=" + deployment.getMarketplaceProduct().getProductIdentifier());
        } catch (DBException e) {
            out.println("refused: " + e.getMessage());
        }
        out.println("auto-licensed=" + deployment.isAutoLicensed());
    }

    /**
     * A cloud without default regions prints "zones=[]", since getCloudAssignedZones returns an
     * empty array then.
     */
    private void clouds() throws DBException {
        for (AWSCloud cloud : AWSCloudUtils.getAllClouds()) {
            out.println(cloud.getCloudId() + " zones=" + Arrays.toString(cloud.getCloudAssignedZones()) +
                " sts=" + cloud.getCloudConfiguration().getStsRegion());
        }
    }

    /**
     * If checkPartitions throws, the closing line is not printed and main reports the error.
     */
    private void regions() throws DBException {
        var configuration = host.getCloud().getCloudConfiguration();
        for (Region region : AWSCloudUtils.getAllRegions(configuration)) {
            out.println(region.id() + " " + AWSCloudUtils.getSuperRegion(region));
        }
        List<String> defaultRegions = Arrays.asList(configuration.getDefaultRegions());
        AWSCloudUtils.checkPartitions(defaultRegions);
        out.println("Default regions " + defaultRegions + " share one partition");
    }

    /**
     * True here and false in auth, where a null result shows whether the context still holds the
     * session.
     */
    private AWSCloudSession openSession(AWSCloud cloud) throws DBException {
        return (AWSCloudSession) host.context.getSpaceSession(host.monitor, cloud, true);
    }

    private void explore(String service) throws DBException {
        AWSCloud cloud = host.getCloud();
        AWSCloudExplorer explorer = new AWSCloudExplorer(cloud, openSession(cloud));
        for (AWSCloudAbstractInstance instance : explorer.getDatabaseInstances(host.monitor, service, null)) {
            print(instance);
        }
    }

    private void find(String service, String zone, String id) throws DBException {
        AWSCloud cloud = host.getCloud();
        AWSCloudExplorer explorer = new AWSCloudExplorer(cloud, openSession(cloud));
        AWSCloudAbstractInstance instance = explorer.getDatabaseInstance(
            host.monitor, service, null, AWSCloudZone.valueOf(Region.of(zone)), id);
        if (instance == null) {
            throw new DBException("No " + service + " instance '" + id + "' in " + zone);
        }
        print(instance);
    }

    private void print(AWSCloudAbstractInstance instance) throws DBException {
        out.println(instance.getNodeId());
        out.println("  name: " + instance.getNodeName() + ", display name: " + instance.getNodeDisplayName());
        out.println("  endpoint: " + instance.getInstanceEndpoint());
        out.println("  ARN: " + instance.getAwsResourceARN());
        out.println("  console: " + instance.getConsoleLink());
        out.println("  service: " + instance.getCloudServiceId());
        // A new, empty configuration, so every printed value comes from the instance, and
        // fillConnectionConfiguration finds no configured user name.
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        boolean needsPassword = instance.fillConnectionConfiguration(configuration);
        out.println("  connection: host=" + configuration.getHostName() + " port=" + configuration.getHostPort() +
            " server=" + configuration.getServerName() + " database=" + configuration.getDatabaseName() +
            " user=" + configuration.getUserName() + " auth=" + configuration.getAuthModelId() +
            " needs password=" + needsPassword);
        out.println("  auth properties: " + configuration.getAuthProperties() + ", provider properties: " +
            configuration.getProviderProperties() + ", properties: " + configuration.getProperties());
    }

    /**
     * Each data source's own configuration is filled in place, and the == compares identity, so
     * "session credentials" means the attribute is the session's own credentials object.
     */
    private void auth() throws DBException {
        AWSCloud cloud = host.getCloud();
        AWSCloudSession session = openSession(cloud);
        for (DataSourceDescriptorPRO dataSource : host.settings.dataSources) {
            DBPConnectionConfiguration configuration = dataSource.getConnectionConfiguration();
            boolean provided = session.provideAuthParameters(host.monitor, dataSource, configuration);
            out.println(dataSource.getId() + " auth=" + configuration.getAuthModelId() + " provided=" + provided +
                " iam.credentials=" + (configuration.getRuntimeAttribute("iam.credentials") == session.getIamCredentials() ?
                "session credentials" : "none"));
        }
        // After closing, a lookup that does not create a session tells whether the context dropped
        // it.
        session.close();
        out.println("Session closed; the context " +
            (host.context.getSpaceSession(host.monitor, cloud, false) == null ? "no longer holds it" : "still holds it"));
    }
}
