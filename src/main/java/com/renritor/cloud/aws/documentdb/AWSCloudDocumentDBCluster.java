/*
 * Wraps one DocumentDB cluster record from the AWS SDK as a cloud node, reusing the RDS base
 * instance. The cluster supplies the node id and ARN, the identifier, and the endpoint and port
 * used to fill a connection configuration. It also supplies a user name that is used only when the
 * base class has none. Once host, port and database are set, setDefaultDataSourceConfiguration is
 * called with the DOCDB engine.
 */
package com.renritor.cloud.aws.documentdb;

import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.cloud.aws.AWSDatabaseEngine;
import com.renritor.cloud.aws.rds.AWSCloudRdsBaseInstance;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.docdb.model.DBCluster;

public class AWSCloudDocumentDBCluster extends AWSCloudRdsBaseInstance {
    /**
     * The SDK cluster description, fixed at construction; every identity, endpoint and user value
     * below is read from it.
     */
    private final DBCluster cluster;

    public AWSCloudDocumentDBCluster(AWSCloudSession session, AWSCloudZone zone, @NotNull DBCluster cluster) {
        super(session, zone);
        this.cluster = cluster;
    }

    public String getNodeId() {
        return cluster.dbClusterArn();
    }

    @Override
    public String getNodeName() {
        return cluster.dbClusterIdentifier();
    }

    public String getInstanceEndpoint() {
        return cluster.endpoint();
    }

    @Override
    protected void setDataSourceConfiguration(@NotNull DBPConnectionConfiguration configuration) throws DBException {
        // The database name is always "local", whatever the cluster holds, while host and port
        // come from the cluster's endpoint and port fields.
        configuration.setDatabaseName("local");
        configuration.setHostName(this.cluster.endpoint());
        configuration.setHostPort(CommonUtils.toString(cluster.port()));

        // Called after host, port and database are set, so the DOCDB engine defaults are applied
        // to an already filled configuration.
        setDefaultDataSourceConfiguration(null, AWSDatabaseEngine.DOCDB, configuration);
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.DOCUMENTDB;
    }

    @Override
    protected String getInstanceUserName() {
        // A non-null name from the base implementation wins; only when it returns null does the
        // cluster's master user name fill in.
        final String userName = super.getInstanceUserName();
        return userName != null ? userName : cluster.masterUsername();
    }

    @Override
    protected String getInstanceARN() {
        return cluster.dbClusterArn();
    }

    @Override
    protected String getExternalLink() {
        // For a cluster identifier "docs-1" this yields the link prefix followed by
        // "cluster-details/docs-1".
        return getLinkPrefix() + "cluster-details/" + cluster.dbClusterIdentifier();
    }
}
