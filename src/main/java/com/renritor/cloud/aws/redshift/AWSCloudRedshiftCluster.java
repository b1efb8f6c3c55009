/*
 * Presents one provisioned Redshift cluster, taken from an AWS SDK `Cluster` description, as a
 * cloud instance node. Every name, endpoint and property is read from the held `Cluster`, so
 * nothing here calls AWS. `setDataSourceConfiguration` turns that snapshot into connection
 * settings: database name, endpoint host and port, user name, and IAM auth with the zone as
 * region.
 */
package com.renritor.cloud.aws.redshift;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.redshift.model.Cluster;
import software.amazon.awssdk.services.redshift.model.Endpoint;

public class AWSCloudRedshiftCluster extends AWSCloudAbstractInstance {

    /**
     * Snapshot of the cluster description; values change only when a new instance is built from a
     * fresh `Cluster`.
     */
    private final Cluster cluster;

    public AWSCloudRedshiftCluster(AWSCloudSession session, AWSCloudZone zone, Cluster cluster) {
        super(session, zone);
        this.cluster = cluster;
    }

    public String getNodeId() {
        return cluster.clusterIdentifier();
    }

    @Override
    public String getNodeName() {
        return cluster.dbName();
    }
    
    public String getInstanceEndpoint() {
        Endpoint endpoint = cluster.endpoint();
        // Returns null when the description carries no endpoint, so callers must handle a missing
        // address.
        return endpoint != null ? endpoint.address() : null;
    }

    @Override
    public String getNodeDisplayName() {
        // For database "dev" and cluster identifier "analytics" this gives "dev@analytics".
        return cluster.dbName() + "@" + cluster.clusterIdentifier();
    }

    
    @Override
    protected void setDataSourceConfiguration(DBPConnectionConfiguration configuration)
            throws DBException {
        configuration.setDatabaseName(cluster.dbName());

        Endpoint endpoint = cluster.endpoint();
        // Without an endpoint the host and port are left as they were in the configuration.
        if (endpoint != null) {
            configuration.setHostName(endpoint.address());
            // The SDK port number is turned into text, for example 5439 becomes "5439".
            configuration.setHostPort(CommonUtils.toString(endpoint.port()));
        }

        // IAM redshift provider needs these parameters filled in
        configuration.setUserName(getInstanceUserName());
        configuration.setAuthModelId("redshift_iam");
        // The IAM region comes from the zone id, not from the cluster description.
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.REDSHIFT;
    }

    @Override
    protected String getInstanceUserName() {
        // A user name from the superclass wins; only when it is null does the cluster's master
        // user name fill in.
        var userName = super.getInstanceUserName();
        return userName != null ? userName : cluster.masterUsername();
    }

    @Override
    protected String getInstanceARN() {
        return cluster.clusterIdentifier();
    }

    @Override
    protected String getExternalLink() {
        // Appends a cluster-details query naming this cluster identifier to the shared link
        // prefix.
        return getLinkPrefix() + "cluster-details?cluster=" + cluster.clusterIdentifier();
    }

    // ===== Redshift properties
    // =========================================================================================================
    @Property(viewable = true, order = 40)
    public String getRedshiftClusterIdentifier() {
        return cluster.clusterIdentifier();
    }

    @Property(viewable = true, order = 41)
    public String getRedshiftClusterStatus() {
        return cluster.clusterStatus();
    }

    @Property(viewable = true, order = 42)
    public String getRedshiftClusterAvailabilityStatus() {
        return cluster.clusterAvailabilityStatus();
    }

    @Property(viewable = true, order = 50)
    public String getRedshiftNodeType() {
        return cluster.nodeType();
    }
}
