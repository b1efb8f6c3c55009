/*
 * Checks the host's cloud commands against the AWS inventory that TestHost serves in-process:
 * listing the cloud and its regions, exploring each service, finding single instances, session
 * authentication, and how failures in single zones are handled. One host is opened for the whole
 * class, so every test shares its workspace, cloud configuration and session context. Most checks
 * go through host.run and compare the captured output. The explore helper and the engine test call
 * AWSCloudExplorer directly to inspect instance objects. Because that helper overwrites the
 * default regions, restoreZones puts them back after each test.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudExplorer;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.redshiftserverless.model.ResourceNotFoundException;

class CloudJobsTest {

    @TempDir
    static Path workspace;
    static TestHost host;

    @BeforeAll
    static void openHost() throws Exception {
        host = TestHost.open(workspace);
    }

    /**
     * The explore helper writes new default regions into the shared configuration. Without this
     * reset, a later test such as the clouds listing, which expects zones=[us-east-1, eu-west-1],
     * would see whatever regions the previous test left behind.
     */
    @AfterEach
    void restoreZones() throws DBException {
        host.host.getCloud().getCloudConfiguration().setDefaultRegions(new String[]{"us-east-1", "eu-west-1"});
    }

    @Test
    void cloudsListsTheConfiguredCloudWithItsZones() throws Exception {
        assertEquals("aws-main zones=[us-east-1, eu-west-1] sts=us-east-1\n", host.run("clouds"));
    }

    @Test
    void regionsListsRegionsWithSuperRegionsAndChecksPartitions() throws Exception {
        String output = host.run("regions");
        // The whole output is passed as the failure message so a mismatch shows what was printed.
        assertTrue(output.startsWith("us-east-1 North America\n"), output);
        assertTrue(output.contains("eu-west-1 Europe\n"));
        assertTrue(output.endsWith("Default regions [us-east-1, eu-west-1] share one partition\n"));
    }

    @Test
    void exploreListsTheInstancesOfEveryService() throws Exception {
        // Each value is a fragment that must appear somewhere in that service's explore output.
        // Other lines and their order are not checked, so the unordered iteration of Map.of does
        // not matter.
        Map<String, String> expected = Map.of(
            "rds", "pg\n", "documentdb", "cluster:docs\n",
            "redshift", "connection: host=warehouse.example port=5439 server=null database=dev user=awsuser auth=redshift_iam needs password=false\n" +
                "  auth properties: {iam.region=us-east-1}, provider properties: {}, properties: {}\nus-east-1.analytics\n",
            "keyspaces", "cassandra.eu-west-1.amazonaws.com:9142", "dynamodb", "dynamodb.eu-west-1.amazonaws.com\n",
            "athena", "database=s3://aws-athena-query-results-123456789012-us-east-1", "elasticache", "endpoint: sessions.0001.example",
            "neptune", "graph.example\n", "timestream", "ARN: arn:aws:timestream:us-east-1:123456789012:database/telemetry",
            "dsql", "host=dsql1.dsql.us-east-1.on.aws port=5432");
        for (var service : expected.entrySet()) {
            assertTrue(host.run("explore", service.getKey()).contains(service.getValue()), service.getKey());
        }
    }

    @Test
    void findReadsOneInstanceAndFallsBackToServerlessWorkgroups() throws Exception {
        // warehouse is found directly and printed as its own first line.
        assertTrue(host.run("find", "redshift", "us-east-1", "warehouse").startsWith("warehouse\n"));
        // analytics is not found as a cluster, so the lookup falls back to serverless workgroups,
        // which print as region.name with a serverless ARN.
        String workgroup = host.run("find", "redshift", "us-east-1", "analytics");
        assertTrue(workgroup.startsWith("us-east-1.analytics\n"));
        assertTrue(workgroup.contains("ARN: arn:aws:redshift-serverless:us-east-1:123456789012/wg-1"));
        // A name found nowhere throws the SDK's serverless ResourceNotFoundException itself, not a
        // wrapping DBException.
        assertThrows(ResourceNotFoundException.class, () -> host.run("find", "redshift", "us-east-1", "nothing"));
        assertTrue(host.run("find", "timestream", "us-east-1", "telemetry").startsWith("telemetry\n"));
    }

    @Test
    void authProvidesSessionCredentialsAndClosingRemovesTheSession() throws Exception {
        // All three data sources receive the session's credentials as iam.credentials, but only
        // warehouse, with auth=redshift_iam, reports provided=true.
        assertEquals("""
            orders auth=iam provided=false iam.credentials=session credentials
            warehouse auth=redshift_iam provided=true iam.credentials=session credentials
            crm auth=native provided=false iam.credentials=session credentials
            Session closed; the context no longer holds it
            """, host.run("auth"));
    }

    /**
     * Points the shared cloud at exactly the given zones and explores one service through the
     * context's session. With no zones the array is empty, and the last mongo check depends on
     * that.
     */
    private AWSCloudAbstractInstance[] explore(String service, String... zones) throws Exception {
        AWSCloud cloud = host.host.getCloud();
        cloud.getCloudConfiguration().setDefaultRegions(zones);
        AWSCloudSession session = (AWSCloudSession) host.host.context.getSpaceSession(host.host.monitor, cloud, true);
        return new AWSCloudExplorer(cloud, session).getDatabaseInstances(host.host.monitor, service, null);
    }

    /**
     * Keeps the explorer's order, so assertArrayEquals also checks the order in which zones and
     * instances come back.
     */
    private static String[] ids(AWSCloudAbstractInstance[] instances) {
        return Arrays.stream(instances).map(AWSCloudAbstractInstance::getNodeName).toArray(String[]::new);
    }

    @Test
    void zoneErrorsFailOnlyWhenNothingIsFound() throws Exception {
        // eu-west-1 describes a cache cluster and a DB cluster without an engine, which its finders cannot read
        assertArrayEquals(new String[]{"sessions"}, ids(explore("elasticache", "us-east-1", "eu-west-1")));

        // With eu-west-1 as the only zone, nothing is found, so the zone's error surfaces as the
        // cause of the thrown DBException.
        DBException allFailed = assertThrows(DBException.class, () -> explore("neptune", "eu-west-1"));
        assertEquals("Error loading neptune instances in eu-west-1", allFailed.getCause().getMessage());

        // The per-zone cause names eu-west-1 and wraps the unsupported-service error one level
        // deeper.
        DBException unknown = assertThrows(DBException.class, () -> explore("mongo", "us-east-1", "eu-west-1"));
        assertEquals("Error loading mongo instances in eu-west-1", unknown.getCause().getMessage());
        assertEquals("Service 'mongo' not supported yet", unknown.getCause().getCause().getMessage());
        // With no zones configured, the same unsupported service returns an empty array instead of
        // throwing.
        assertEquals(0, explore("mongo").length);
    }

    @Test
    void engineFiltersKeepOnlyTheServicesEngines() throws Exception {
        // rds keeps three instances across the two zones, in the order pg, my, crm.
        assertArrayEquals(new String[]{"pg", "my", "crm"}, ids(explore("rds", "us-east-1", "eu-west-1")));
        // eu-no-engine is still listed for documentdb, even though it has no engine.
        assertArrayEquals(new String[]{"docs", "eu-no-engine"}, ids(explore("documentdb", "us-east-1", "eu-west-1")));
        // A neptune instance is named by its endpoint host, not by a short id.
        assertArrayEquals(new String[]{"graph.example"}, ids(explore("neptune", "us-east-1")));

        AWSCloudSession session = (AWSCloudSession) host.host.context.getSpaceSession(host.host.monitor, host.host.getCloud(), true);
        // A single-instance lookup by zone and id, with the zone built from the SDK Region.
        var memcached = new AWSCloudExplorer(host.host.getCloud(), session).getDatabaseInstance(
            host.host.monitor, "elasticache", null, AWSCloudZone.valueOf(Region.US_EAST_1), "pages");
        // For memcached, the endpoint reported is the configuration endpoint address.
        assertEquals("pages.cfg.example", memcached.getInstanceEndpoint());
    }
}
