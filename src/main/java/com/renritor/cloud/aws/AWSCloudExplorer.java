/*
 * Discovers database resources in one AWS account. Given a service ID, it builds the matching AWS
 * SDK client for each assigned zone's region and wraps the service's describe or list results as
 * AWSCloudAbstractInstance objects. The two entry points are getDatabaseInstances, for a full
 * listing across zones, and getDatabaseInstance, for a single lookup. Each first reads the STS
 * caller identity into callerIdentity and then dispatches on the service ID to a private
 * per-service finder. The Redshift, DynamoDB and Athena finders read the account from
 * callerIdentity, so they must run only after an entry point has set it. Each finder that calls
 * AWS gets its client from configureClient and closes it with try-with-resources before returning.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.aws.athena.AWSCloudAthenaEndpoint;
import com.renritor.cloud.aws.documentdb.AWSCloudDocumentDBCluster;
import com.renritor.cloud.aws.dsql.AWSCloudDsqlCluster;
import com.renritor.cloud.aws.dynamodb.AWSCloudDynamoDBEndpoint;
import com.renritor.cloud.aws.elasticache.AWSCloudElasticacheRedisCluster;
import com.renritor.cloud.aws.keyspaces.AWSCloudKeyspacesEndpoint;
import com.renritor.cloud.aws.neptune.AWSCloudNeptuneEndpoint;
import com.renritor.cloud.aws.rds.AWSCloudRdsInstance;
import com.renritor.cloud.aws.redshift.AWSCloudRedshiftCluster;
import com.renritor.cloud.aws.redshift.AWSCloudRedshiftServerlessCluster;
import com.renritor.cloud.aws.timestream.AWSCloudTimestreamDatabase;
import com.renritor.cloud.model.CPCloudExplorer;
import com.renritor.cloud.model.CPCloudSession;
import com.renritor.cloud.model.services.CPDatabaseFolder;
import com.renritor.net.auth.aws.AWSIAMUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.docdb.DocDbClient;
import software.amazon.awssdk.services.docdb.model.DBCluster;
import software.amazon.awssdk.services.docdb.model.DescribeDbClustersRequest;
import software.amazon.awssdk.services.docdb.model.DescribeDbClustersResponse;
import software.amazon.awssdk.services.dsql.DsqlClient;
import software.amazon.awssdk.services.dsql.model.ClusterSummary;
import software.amazon.awssdk.services.dsql.model.GetClusterRequest;
import software.amazon.awssdk.services.dsql.model.GetClusterResponse;
import software.amazon.awssdk.services.dsql.model.ListClustersRequest;
import software.amazon.awssdk.services.dsql.model.ListClustersResponse;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.DescribeEndpointsResponse;
import software.amazon.awssdk.services.dynamodb.model.Endpoint;
import software.amazon.awssdk.services.elasticache.ElastiCacheClient;
import software.amazon.awssdk.services.elasticache.model.CacheCluster;
import software.amazon.awssdk.services.elasticache.model.DescribeCacheClustersRequest;
import software.amazon.awssdk.services.elasticache.model.DescribeCacheClustersResponse;
import software.amazon.awssdk.services.neptune.NeptuneClient;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesResponse;
import software.amazon.awssdk.services.redshift.RedshiftClient;
import software.amazon.awssdk.services.redshift.model.Cluster;
import software.amazon.awssdk.services.redshift.model.ClusterNotFoundException;
import software.amazon.awssdk.services.redshift.model.DescribeClustersRequest;
import software.amazon.awssdk.services.redshift.model.DescribeClustersResponse;
import software.amazon.awssdk.services.redshiftserverless.RedshiftServerlessClient;
import software.amazon.awssdk.services.redshiftserverless.model.GetWorkgroupRequest;
import software.amazon.awssdk.services.redshiftserverless.model.GetWorkgroupResponse;
import software.amazon.awssdk.services.redshiftserverless.model.ListWorkgroupsRequest;
import software.amazon.awssdk.services.redshiftserverless.model.ListWorkgroupsResponse;
import software.amazon.awssdk.services.redshiftserverless.model.Workgroup;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;
import software.amazon.awssdk.services.timestreamwrite.TimestreamWriteClient;
import software.amazon.awssdk.services.timestreamwrite.model.Database;
import software.amazon.awssdk.services.timestreamwrite.model.ListDatabasesRequest;
import software.amazon.awssdk.services.timestreamwrite.model.ListDatabasesResponse;

/**
 * Keeps state between calls in two fields: session, which refreshSession can swap, and
 * callerIdentity, which each entry-point call rewrites.
 */
public class AWSCloudExplorer implements CPCloudExplorer<AWSCloudZone> {
    private static final Log log = Log.getLog(AWSCloudExplorer.class);

    /**
     * Supplies the assigned zones and the STS caller-identity read, and stays fixed for the
     * explorer's lifetime.
     */
    private final AWSCloud cloud;
    /**
     * Not final, because refreshSession replaces it. Later entry-point calls pass the new session
     * to the finders, so they use its credentials and session ID.
     */
    private AWSCloudSession session;
    /**
     * Holds the result of the last STS caller-identity read. It is null until the first
     * entry-point call and is written again at the start of each one. The Redshift, DynamoDB and
     * Athena finders read only its account.
     */
    private GetCallerIdentityResponse callerIdentity;

    public AWSCloudExplorer(AWSCloud cloud, AWSCloudSession session) {
        this.cloud = cloud;
        this.session = session;
    }

    @Override
    public AWSCloud getCloud() {
        return cloud;
    }

    /**
     * Always returns an empty array, so no category folders are offered. The category argument of
     * both lookup methods is also unused here.
     */
    public CPDatabaseFolder[] getRootFolders(DBRProgressMonitor monitor) {
        return new CPDatabaseFolder[0];
    }

    /**
     * Lists all resources of one service across every assigned zone. A failure in one zone does
     * not stop the others; it is stored in lastError, replacing any earlier failure. Example with
     * zones A, B and C where B fails: the A and C instances are returned and B's error is only
     * logged. If all three fail, C's error is thrown. Any exception, including that rethrown one,
     * is finally wrapped as "Error reading AWS instances".
     */
    @Override
    public AWSCloudAbstractInstance[] getDatabaseInstances(DBRProgressMonitor monitor, String serviceID, CPDatabaseFolder category) throws DBException {
        log.debug("[" + session.getSessionId() + "] Explore AWS zones: " + Arrays.toString(cloud.getCloudAssignedZones()));
        try {
            monitor.subTask("Read STS user ID");
            // The caller identity has to be loaded before the zone loop because several finders
            // read its account. The lambda assigns the field as a side effect, and the call runs
            // through AWSIAMUtils.tryExecuteRecover with the session's IAM credentials.
            AWSIAMUtils.tryExecuteRecover(monitor, session.getIamCredentials(), () ->
                callerIdentity = cloud.readGetCallerIdentity(monitor, session));
            monitor.worked(1);

            List<AWSCloudAbstractInstance> instances = new ArrayList<>();
            // Only the most recent zone failure is kept, and its message names the service and
            // zone ID.
            DBException lastError = null;
            for (AWSCloudZone zone : cloud.getCloudAssignedZones()) {
                try {
                    List<? extends AWSCloudAbstractInstance> regionInstances;
                    // An unknown service ID throws inside the per-zone try. It therefore becomes
                    // lastError for every zone and, since nothing was collected, is thrown after
                    // the loop. With zero assigned zones the loop never runs and an empty array is
                    // returned.
                    switch (serviceID) {
                        case "rds":
                            regionInstances = findRdsInstances(monitor, session, zone);
                            break;
                        case "redshift":
                            regionInstances = findRedshiftInstances(monitor, session, zone);
                            break;
                        case "documentdb":
                            regionInstances = findDocumentDBInstances(monitor, session, zone);
                            break;
                        case "keyspaces":
                            regionInstances = findKeyspacesInstances(monitor, session, zone);
                            break;
                        case "dynamodb":
                            regionInstances = findDynamoDBInstances(monitor, session, zone);
                            break;
                        case "athena":
                            regionInstances = findAthenaInstances(monitor, session, zone);
                            break;
                        case "elasticache":
                            regionInstances = findRedisInstances(monitor, session, zone);
                            break;
                        case "neptune":
                            regionInstances = findNeptuneInstances(monitor, session, zone);
                            break;
                        case "timestream":
                            regionInstances = findTimestreamDatabases(monitor, session, zone);
                            break;
                        case "dsql":
                            regionInstances = findDsqlClusters(monitor, session, zone);
                            break;
                        default:
                            throw new DBException("Service '" + serviceID + "' not supported yet");
                    }
                    // Each zone's results are appended in zone order, so the returned array is
                    // grouped by zone.
                    instances.addAll(regionInstances);
                } catch (Exception e) {
                    lastError = new DBException("Error loading " + serviceID + " instances in " + zone.getZoneId(), e);
                }
            }
            // An error is raised only when no instance at all was collected, otherwise it is just
            // logged. A zone that succeeds with an empty list does not count: one empty zone plus
            // one failed zone still throws.
            if (lastError != null) {
                if (instances.isEmpty()) {
                    throw lastError;
                } else {
                    log.error(lastError);
                }
            }
            return instances.toArray(new AWSCloudAbstractInstance[0]);
        } catch (Exception e) {
            throw new DBException("Error reading AWS instances", e);
        }
    }

    /**
     * Looks up one resource by ID in a single zone. Unlike the listing, errors are not collected
     * per zone, and any finder exception propagates. Most finders return null when the service
     * answers without a match. For keyspaces, dynamodb and athena the instanceId is ignored and
     * the zone's single endpoint, or DynamoDB's first endpoint, is returned.
     */
    @Override
    public AWSCloudAbstractInstance getDatabaseInstance(DBRProgressMonitor monitor, String serviceID, CPDatabaseFolder category, AWSCloudZone zone, String instanceId) throws DBException {
        AWSCloudAbstractInstance instance;
        monitor.subTask("Read STS user ID");
        // Read directly rather than through tryExecuteRecover. It is refreshed on every lookup so
        // the Redshift, DynamoDB and Athena branches see the current session's account.
        callerIdentity = cloud.readGetCallerIdentity(monitor, session);
        monitor.worked(1);
        switch (serviceID) {
            case "rds":
                instance = findRdsInstance(monitor, session, zone, instanceId);
                break;
            case "redshift":
                instance = findRedshiftInstance(monitor, session, zone, instanceId);
                break;
            case "documentdb":
                instance = findDocumentDBInstance(monitor, session, zone, instanceId);
                break;
            case "keyspaces":
                instance = findKeyspacesInstance(monitor, session, zone);
                break;
            case "dynamodb":
                instance = findDynamoDBInstance(monitor, session, zone);
                break;
            case "athena":
                instance = findAthenaInstance(monitor, session, zone);
                break;
            case "elasticache":
                instance = findRedisInstance(monitor, session, zone, instanceId);
                break;
            case "neptune":
                instance = findNeptuneInstance(monitor, session, zone, instanceId);
                break;
            case "timestream":
                instance = findTimestreamDatabase(monitor, session, zone, instanceId);
                break;
            case "dsql":
                instance = findDsqlCluster(monitor, session, zone, instanceId);
                break;
            default:
                throw new DBException("Service '" + serviceID + "' not supported yet");
        }

        return instance;
    }

    /**
     * Later entry-point calls use this session. The cast throws ClassCastException for any other
     * session type. callerIdentity is not cleared here; it is only replaced when the next
     * entry-point call rereads it.
     */
    public void refreshSession(CPCloudSession<AWSCloudZone> cloudSession) {
        this.session = (AWSCloudSession) cloudSession;
    }

    //////////////////////////////////////////////////////////////////
    // RDS
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudRdsInstance> findRdsInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Keeps only RDS instances whose engine ID appears among
        // AWSCloudRdsInstance.SUPPORTED_RDS_ENGINES.
        monitor.subTask("Describe RDS instances");

        // The supported engine IDs go into a set so that each instance is checked with one lookup.
        // For example, if the set held only "mysql", an instance reporting "postgres" would be
        // logged at debug level and skipped.
        Set<String> supportedEngineIds = Arrays.stream(AWSCloudRdsInstance.SUPPORTED_RDS_ENGINES)
            .map(AWSDatabaseEngine::getEngineId).collect(Collectors.toSet());

        // configureClient sets the zone's region and the session's credentials. The client is
        // closed when the block exits, so a new client is built on every call.
        try (RdsClient rdsClient = configureClient(monitor, RdsClient.builder(), session, zone).build()) {
            DescribeDbInstancesResponse instancesResponse = rdsClient.describeDBInstances();
            List<AWSCloudRdsInstance> instances = new ArrayList<>();
            for (DBInstance dbInstance : instancesResponse.dbInstances()) {
                if (!supportedEngineIds.contains(dbInstance.engine())) {
                    log.debug("Unsupported RDS engine: " + dbInstance.engine());
                    continue;
                }
                instances.add(new AWSCloudRdsInstance(session, zone, dbInstance));
            }
            return instances;
        }
    }

    /**
     * Describes a single DB instance by identifier and wraps the first returned element, or
     * returns null if the list is empty. No engine filter applies here, unlike the listing.
     */
    private AWSCloudRdsInstance findRdsInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone, String instanceId) throws DBException {
        monitor.subTask("Find RDS instance");

        try (RdsClient rdsClient = configureClient(monitor, RdsClient.builder(), session, zone).build()) {
            DescribeDbInstancesResponse instancesResponse = rdsClient.describeDBInstances(DescribeDbInstancesRequest.builder()
                .dbInstanceIdentifier(instanceId)
                .build());

            return instancesResponse.dbInstances().stream().findFirst().map(i -> new AWSCloudRdsInstance(session, zone, i)).orElse(null);
        }
    }

    //////////////////////////////////////////////////////////////////
    // DSQL
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudDsqlCluster> findDsqlClusters(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Wraps every cluster summary from the zone's DSQL list response, with no filtering.
        monitor.subTask("Describe DSQL clusters");

        try (DsqlClient dsqlClient = configureClient(monitor, DsqlClient.builder(), session, zone).build()) {
            ListClustersResponse dsqlClustersResponse = dsqlClient.listClusters(ListClustersRequest.builder().build());
            List<AWSCloudDsqlCluster> instances = new ArrayList<>();

            for (ClusterSummary clusterSummary : dsqlClustersResponse.clusters()) {
                instances.add(new AWSCloudDsqlCluster(session, zone, clusterSummary));
            }

            return instances;
        }
    }

    /**
     * The monitor subtask is set only after the client is built.
     */
    private AWSCloudDsqlCluster findDsqlCluster(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone, String clusterId) throws DBException {
        try (DsqlClient dsqlClient = configureClient(monitor, DsqlClient.builder(), session, zone).build()) {
            monitor.subTask("Find DSQL cluster");
            GetClusterResponse clusterResponse =  dsqlClient.getCluster(GetClusterRequest.builder().identifier(clusterId).build());

            // Repacks the get-cluster response into a ClusterSummary holding just its identifier
            // and ARN. This lets the same AWSCloudDsqlCluster constructor serve both the listing
            // and this lookup; all other response fields are dropped.
            return new AWSCloudDsqlCluster(session, zone, ClusterSummary.builder()
                .identifier(clusterResponse.identifier())
                .arn(clusterResponse.arn())
                .build());
        }
    }

    //////////////////////////////////////////////////////////////////
    // Redshift
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudAbstractInstance> findRedshiftInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Combines provisioned Redshift clusters and Redshift Serverless workgroups into one list,
        // provisioned clusters first. Each kind uses its own client, and the first client is
        // closed before the second is built.
        monitor.subTask("Describe Redshift clusters");

        List<AWSCloudAbstractInstance> instances = new ArrayList<>();

        try (RedshiftClient redshiftClient = configureClient(monitor, RedshiftClient.builder(), session, zone).build()) {
            DescribeClustersResponse clusters = redshiftClient.describeClusters();
            for (Cluster cluster : clusters.clusters()) {
                instances.add(new AWSCloudRedshiftCluster(session, zone, cluster));
            }
        }

        // Requires callerIdentity to have been set by an entry-point call. The account both limits
        // workgroups to that owner and is passed to each serverless wrapper.
        String account = callerIdentity.account();
        try (RedshiftServerlessClient client = configureClient(monitor, RedshiftServerlessClient.builder(), session, zone).build()) {
            ListWorkgroupsResponse workgroups = client.listWorkgroups(ListWorkgroupsRequest.builder().ownerAccount(account).build());

            // The LinkedHashSet drops any workgroup equal to an earlier one while keeping response
            // order, so a repeated entry produces a single wrapper.
            Set<Workgroup> uniqueWorkgroups = new LinkedHashSet<>(workgroups.workgroups());
            for (Workgroup workgroup : uniqueWorkgroups) {
                instances.add(new AWSCloudRedshiftServerlessCluster(session, zone, account, workgroup));
            }
        }

        return instances;
    }

    /**
     * Tries a provisioned cluster first. Only ClusterNotFoundException triggers the serverless
     * lookup, which uses clusterId as the workgroup name. Other exceptions propagate, and an empty
     * provisioned response returns null without trying serverless.
     */
    private AWSCloudAbstractInstance findRedshiftInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone, String clusterId) throws DBException {
        monitor.subTask("Find Redshift cluster");
        try {
            try (RedshiftClient redshiftClient = configureClient(monitor, RedshiftClient.builder(), session, zone).build()) {
                DescribeClustersResponse clusters = redshiftClient.describeClusters(DescribeClustersRequest.builder()
                    .clusterIdentifier(clusterId).build());
                return clusters.clusters().stream().findFirst().map(c -> new AWSCloudRedshiftCluster(session, zone, c)).orElse(null);
            }
        } catch (ClusterNotFoundException e) {
            // Not a provisioned cluster, try a serverless workgroup with the same name
            String account = callerIdentity.account();
            try (RedshiftServerlessClient client = configureClient(monitor, RedshiftServerlessClient.builder(), session, zone).build()) {
                GetWorkgroupResponse workgroup = client.getWorkgroup(GetWorkgroupRequest.builder()
                    .workgroupName(clusterId).build());
                // The serverless path never returns null here. Whatever the SDK raises for an
                // unknown workgroup propagates to the caller.
                return new AWSCloudRedshiftServerlessCluster(session, zone, account, workgroup.workgroup());
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // DocumentDB
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudDocumentDBCluster> findDocumentDBInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Keeps clusters that have no engine value or whose engine equals
        // AWSDatabaseEngine.DOCDB's engine ID. Any other engine is logged at debug level and
        // skipped.
        monitor.subTask("Describe DocumentDB clusters");

        try (DocDbClient docdbClient = configureClient(monitor, DocDbClient.builder(), session, zone).build()) {
            DescribeDbClustersRequest clusterRequest = DescribeDbClustersRequest.builder().build();
            DescribeDbClustersResponse clustersResponse = docdbClient.describeDBClusters(clusterRequest);
            List<AWSCloudDocumentDBCluster> clusters = new ArrayList<>();
            for (DBCluster dbCluster : clustersResponse.dbClusters()) {
                // The null test comes first, so equals is never called on a null engine.
                if (dbCluster.engine() == null || dbCluster.engine().equals(AWSDatabaseEngine.DOCDB.getEngineId())) {
                    clusters.add(new AWSCloudDocumentDBCluster(session, zone, dbCluster));
                } else {
                    log.debug("Unsupported DocDB engine: " + dbCluster.engine());
                }
            }
            return clusters;
        }
    }

    /**
     * Looks up one cluster by identifier and wraps the first result, or returns null if there is
     * none. No engine filter applies here, unlike the listing.
     */
    private AWSCloudDocumentDBCluster findDocumentDBInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone, String clusterId) throws DBException {
        monitor.subTask("Find DocumentDB cluster");

        try (DocDbClient docdbClient = configureClient(monitor, DocDbClient.builder(), session, zone).build()) {
            DescribeDbClustersResponse clustersResponse = docdbClient.describeDBClusters(DescribeDbClustersRequest.builder()
                .dbClusterIdentifier(clusterId).build());
            return clustersResponse.dbClusters().stream().findFirst().map(c -> new AWSCloudDocumentDBCluster(session, zone, c)).orElse(null);
        }
    }

    //////////////////////////////////////////////////////////////////
    // DynamoDB
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudDynamoDBEndpoint> findDynamoDBInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Creates one wrapper per address returned by describeEndpoints, each tagged with the
        // caller's account, so callerIdentity must already be set.
        monitor.subTask("Describe DynamoDB clusters");

        try (DynamoDbClient dynamoClient = configureClient(monitor, DynamoDbClient.builder(), session, zone).build()) {
            DescribeEndpointsResponse endpoints = dynamoClient.describeEndpoints();
            List<AWSCloudDynamoDBEndpoint> dynamoEndpoints = new ArrayList<>();
            for (Endpoint endpoint : endpoints.endpoints()) {
                dynamoEndpoints.add(new AWSCloudDynamoDBEndpoint(session, zone, endpoint, callerIdentity.account()));
            }
            return dynamoEndpoints;
        }
    }

    /**
     * Takes no identifier and returns the first described endpoint, or null if the response lists
     * none.
     */
    private AWSCloudDynamoDBEndpoint findDynamoDBInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        monitor.subTask("Find DynamoDB cluster");

        try (DynamoDbClient dynamoClient = configureClient(monitor, DynamoDbClient.builder(), session, zone).build()) {
            DescribeEndpointsResponse endpoints = dynamoClient.describeEndpoints();
            return endpoints.endpoints().stream().findFirst().map(c -> new AWSCloudDynamoDBEndpoint(session, zone, c, callerIdentity.account())).orElse(null);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Timestream
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudTimestreamDatabase> findTimestreamDatabases(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Lists the zone's Timestream databases in a single request and wraps each one.
        monitor.subTask("Describe Timestream databases");

        try (TimestreamWriteClient timestreamClient = configureClient(monitor, TimestreamWriteClient.builder(), session, zone).build()) {
            List<AWSCloudTimestreamDatabase> timestreamDatabases = new ArrayList<>();
            ListDatabasesResponse listDatabasesResponse = timestreamClient.listDatabases(ListDatabasesRequest.builder().build());
            for (Database tsDatabase : listDatabasesResponse.databases()) {
                timestreamDatabases.add(new AWSCloudTimestreamDatabase(session, zone, tsDatabase));
            }
            return timestreamDatabases;
        }
    }

    /**
     * There is no direct get call here. It lists all of the zone's databases through
     * findTimestreamDatabases and returns the first whose getResourceId equals databaseName
     * exactly, or null if none does.
     */
    private AWSCloudTimestreamDatabase findTimestreamDatabase(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone, String databaseName) throws DBException {
        return findTimestreamDatabases(monitor, session, zone).stream().filter(db -> db.getResourceId().equals(databaseName)).findFirst().orElse(null);
    }

    //////////////////////////////////////////////////////////////////
    // Neptune
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudNeptuneEndpoint> findNeptuneInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Keeps only clusters whose engine is exactly "neptune". The Neptune model types are
        // written fully qualified because the DocumentDB imports already use the simple names
        // DescribeDbClustersResponse and DBCluster.
        monitor.subTask("Describe Neptune clusters");

        try (NeptuneClient neptuneClient = configureClient(monitor, NeptuneClient.builder(), session, zone).build()) {
            List<AWSCloudNeptuneEndpoint> neptuneEndpoints = new ArrayList<>();
            software.amazon.awssdk.services.neptune.model.DescribeDbClustersResponse describeDbClustersResponse = neptuneClient.describeDBClusters();
            for (software.amazon.awssdk.services.neptune.model.DBCluster dbCluster : describeDbClustersResponse.dbClusters()) {
                if (dbCluster.engine().equals("neptune")) {
                    neptuneEndpoints.add(new AWSCloudNeptuneEndpoint(session, zone, dbCluster));
                }
            }
            return neptuneEndpoints;
        }
    }

    /**
     * Looks up one cluster by identifier and wraps the first result, or returns null. Unlike the
     * listing, the engine is not checked.
     */
    private AWSCloudNeptuneEndpoint findNeptuneInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone, String instanceId) throws DBException {
        monitor.subTask("Find Neptune cluster");

        try (NeptuneClient neptuneClient = configureClient(monitor, NeptuneClient.builder(), session, zone).build()) {
            software.amazon.awssdk.services.neptune.model.DescribeDbClustersRequest req = software.amazon.awssdk.services.neptune.model.DescribeDbClustersRequest.builder()
                .dbClusterIdentifier(instanceId)
                .build();
            software.amazon.awssdk.services.neptune.model.DescribeDbClustersResponse dbClusters = neptuneClient.describeDBClusters(req);
            return dbClusters.dbClusters().stream().findFirst().map(c -> new AWSCloudNeptuneEndpoint(session, zone, c)).orElse(null);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Athena
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudAthenaEndpoint> findAthenaInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) {
        // Makes no AWS call and always yields exactly one endpoint per zone, as an immutable
        // single-element list.
        return Collections.singletonList(findAthenaInstance(monitor, session, zone));
    }

    /**
     * Needs callerIdentity to be set because the endpoint carries the caller's account.
     */
    private AWSCloudAthenaEndpoint findAthenaInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) {
        return new AWSCloudAthenaEndpoint(session, zone, callerIdentity.account());
    }

    //////////////////////////////////////////////////////////////////
    // Keyspaces
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudKeyspacesEndpoint> findKeyspacesInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) {
        // Like Athena, this always yields one endpoint per zone with no AWS call, but no account
        // is needed.
        return Collections.singletonList(findKeyspacesInstance(monitor, session, zone));
    }

    private AWSCloudKeyspacesEndpoint findKeyspacesInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) {
        return new AWSCloudKeyspacesEndpoint(session, zone);
    }

    //////////////////////////////////////////////////////////////////
    // Redis
    //////////////////////////////////////////////////////////////////

    private List<AWSCloudElasticacheRedisCluster> findRedisInstances(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        // Requests node info with each cache cluster, and keeps only clusters whose engine equals
        // AWSCloudElasticacheRedisCluster.REDIS_AWS_ENGINE_NAME.
        monitor.subTask("Describe Redis clusters");

        try (ElastiCacheClient client = configureClient(monitor, ElastiCacheClient.builder(), session, zone).build()) {
            DescribeCacheClustersRequest req = DescribeCacheClustersRequest.builder()
                .showCacheNodeInfo(true).build();
            DescribeCacheClustersResponse clusters = client.describeCacheClusters(req);
            List<AWSCloudElasticacheRedisCluster> instances = new ArrayList<>();
            for (CacheCluster cacheCluster : clusters.cacheClusters()) {
                if (cacheCluster.engine().equals(AWSCloudElasticacheRedisCluster.REDIS_AWS_ENGINE_NAME)) {
                    instances.add(new AWSCloudElasticacheRedisCluster(session, zone, cacheCluster));
                }
            }
            return instances;
        }
    }

    /**
     * Looks up one cache cluster by ID, again with node info, and wraps the first result or
     * returns null. The Redis engine check from the listing is not applied.
     */
    private AWSCloudElasticacheRedisCluster findRedisInstance(DBRProgressMonitor monitor, AWSCloudSession session, AWSCloudZone zone, String clusterId) throws DBException {
        monitor.subTask("Find Redis cluster");

        try (ElastiCacheClient client = configureClient(monitor, ElastiCacheClient.builder(), session, zone).build()) {
            DescribeCacheClustersResponse clusters = client.describeCacheClusters(
                b -> b.cacheClusterId(clusterId).showCacheNodeInfo(true).build());
            return clusters.cacheClusters().stream().findFirst().map(c -> new AWSCloudElasticacheRedisCluster(session, zone, c)).orElse(null);
        }
    }


    /**
     * Generic over the builder type so each caller gets its own builder back and can call build()
     * directly. It configures the given builder in place rather than copying it. The credentials
     * provider is obtained from the session's IAM credentials for the zone's region ID, and the
     * same region is set on the client, so both refer to one region.
     */
    private <T extends AwsClientBuilder<?, ?>> T configureClient(DBRProgressMonitor monitor, T builder, AWSCloudSession session, AWSCloudZone zone) throws DBException {
        Region region = zone.getRegion();
        builder.credentialsProvider(session.getIamCredentials().getAuthCredentialsProvider(monitor, null, region.id()));
        builder.region(region);
        return builder;
    }

}
