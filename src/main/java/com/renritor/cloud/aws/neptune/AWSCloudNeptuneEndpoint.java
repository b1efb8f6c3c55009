/*
 * Wraps one Neptune cluster description as a cloud instance node whose id, name and host all come
 * from the cluster endpoint. To configure a connection, it sets the host and, when present, the
 * port from the cluster. It then selects the "iam_neptune" auth model, scoped to the zone id. The
 * ARN and console link use the cluster ARN and the cluster identifier instead.
 */
package com.renritor.cloud.aws.neptune;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.neptune.model.DBCluster;

public class AWSCloudNeptuneEndpoint extends AWSCloudAbstractInstance {

    /**
     * Cluster description that every value this node reports is read from; it is fixed at
     * construction.
     */
    private final DBCluster cluster;

    public AWSCloudNeptuneEndpoint(AWSCloudSession session, AWSCloudZone region, DBCluster cluster) {
        super(session, region);
        this.cluster = cluster;
    }

    public String getNodeId() {
        return cluster.endpoint();
    }

    @Override
    public String getNodeName() {
        return getNodeId();
    }

    public String getInstanceEndpoint() {
        return cluster.endpoint();
    }

    @Override
    protected void setDataSourceConfiguration(DBPConnectionConfiguration configuration) throws DBException {
        configuration.setHostName(cluster.endpoint());
        // A null port leaves whatever port the configuration already held.
        if (cluster.port() != null) {
            configuration.setHostPort(CommonUtils.toString(cluster.port()));
        }

        configuration.setAuthModelId("iam_neptune");
        // The IAM region is taken from the zone this node was created in, not from the cluster.
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.NEPTUNE;
    }

    @Override
    protected String getInstanceARN() {
        return cluster.dbClusterArn();
    }

    @Override
    protected String getExternalLink() {
        // The flag is always true here because this node always stands for a whole cluster, never
        // a single instance.
        return getLinkPrefix() + "database:id=" + cluster.dbClusterIdentifier() + ";is-cluster=true";
    }
}
