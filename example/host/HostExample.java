// Example host: does the host's part for this plug-in (workspace, user session, settings) and runs its jobs.
package host;

import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudExplorer;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.model.datasource.DataSourceDescriptorPRO;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

import software.amazon.awssdk.regions.Region;

/**
 * Runs one job of the plug-in as its host would: {@code WORKSPACE COMMAND [ARGS]}. The AWS SDK is pointed at
 * AWS, or at the stand-in, through its own settings (aws.endpointUrl, aws.ec2MetadataServiceEndpoint).
 */
public class HostExample {

    private static final String USAGE = """
        Usage: WORKSPACE COMMAND [ARGS]
          clouds                  the AWS clouds with their zones and STS region
          regions                 the regions of the cloud's configuration, and its default regions' partition check
          explore SERVICE         the instances of SERVICE in the cloud's zones (rds, redshift, documentdb, keyspaces,
                                  dynamodb, athena, elasticache, neptune, timestream, dsql)
          find SERVICE ZONE ID    one instance
          auth                    the cloud session's auth parameters for each data source, then closes the session
        """;

    private final ExampleHost host;
    private final PrintStream out;

    public HostExample(ExampleHost host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.print(USAGE);
            System.exit(2);
        }
        try {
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
        StringBuilder text = new StringBuilder(String.valueOf(error.getMessage()));
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
            text.append(": ").append(cause.getMessage());
        }
        return text.toString();
    }

    public void run(String... args) throws Exception {
        switch (args[0]) {
            case "clouds" -> clouds();
            case "regions" -> regions();
            case "explore" -> explore(arg(args, 1));
            case "find" -> find(arg(args, 1), arg(args, 2), arg(args, 3));
            case "auth" -> auth();
            default -> throw new DBException("Unknown command '" + args[0] + "'\n" + USAGE);
        }
    }

    private static String arg(String[] args, int index) throws DBException {
        if (index >= args.length) {
            throw new DBException("Missing argument " + index + " of '" + args[0] + "'\n" + USAGE);
        }
        return args[index];
    }

    private void clouds() throws DBException {
        for (AWSCloud cloud : AWSCloudUtils.getAllClouds()) {
            out.println(cloud.getCloudId() + " zones=" + Arrays.toString(cloud.getCloudAssignedZones()) +
                " sts=" + cloud.getCloudConfiguration().getStsRegion());
        }
    }

    private void regions() throws DBException {
        var configuration = host.getCloud().getCloudConfiguration();
        for (Region region : AWSCloudUtils.getAllRegions(configuration)) {
            out.println(region.id() + " " + AWSCloudUtils.getSuperRegion(region));
        }
        List<String> defaultRegions = Arrays.asList(configuration.getDefaultRegions());
        AWSCloudUtils.checkPartitions(defaultRegions);
        out.println("Default regions " + defaultRegions + " share one partition");
    }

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
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        boolean needsPassword = instance.fillConnectionConfiguration(configuration);
        out.println("  connection: host=" + configuration.getHostName() + " port=" + configuration.getHostPort() +
            " server=" + configuration.getServerName() + " database=" + configuration.getDatabaseName() +
            " user=" + configuration.getUserName() + " auth=" + configuration.getAuthModelId() +
            " needs password=" + needsPassword);
        out.println("  auth properties: " + configuration.getAuthProperties() + ", provider properties: " +
            configuration.getProviderProperties() + ", properties: " + configuration.getProperties());
    }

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
        session.close();
        out.println("Session closed; the context " +
            (host.context.getSpaceSession(host.monitor, cloud, false) == null ? "no longer holds it" : "still holds it"));
    }
}
