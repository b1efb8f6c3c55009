/*
 * Represents one ElastiCache cache cluster as a Redis cloud node, reading everything from the SDK
 * CacheCluster record. Connection host and port come from the first cache node's endpoint. The
 * user name is copied only when the base class reports one, and authentication uses the simple IAM
 * model with the zone id as region. The per-node id and status list, cluster status and node type
 * are exposed as viewable properties.
 */
package com.renritor.cloud.aws.elasticache;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.elasticache.model.CacheCluster;
import software.amazon.awssdk.services.elasticache.model.CacheNode;
import software.amazon.awssdk.services.elasticache.model.Endpoint;

public class AWSCloudElasticacheRedisCluster extends AWSCloudAbstractInstance {
    final public static String REDIS_AWS_ENGINE_NAME = "redis";

    private final CacheCluster cluster;

    public AWSCloudElasticacheRedisCluster(@NotNull AWSCloudSession session, @NotNull AWSCloudZone zone, @NotNull CacheCluster cacheCluster) {
        super(session, zone);
        this.cluster = cacheCluster;
    }

    @NotNull
    public String getNodeId() {
        // The first cache node's id serves as node id; a cluster with no nodes yields an empty
        // string so the @NotNull contract still holds.
        List<CacheNode> nodes = cluster.cacheNodes();
        if (nodes.size() > 0) {
            return nodes.get(0).cacheNodeId();
        } else {
            return "";
        }
    }

    @Override
    public String getNodeName() {
        return cluster.cacheClusterId();
    }

    public String getInstanceEndpoint() {
        // Only Memcached clusters have a configuration endpoint; a Redis cluster's endpoint is its
        // first node's, as in setDataSourceConfiguration.
        Endpoint endpoint = cluster.configurationEndpoint();
        if (endpoint == null && !cluster.cacheNodes().isEmpty()) {
            endpoint = cluster.cacheNodes().get(0).endpoint();
        }
        // Null when the cluster has neither a configuration endpoint nor any node, for example a
        // cluster still being created with an empty node list.
        return endpoint == null ? null : endpoint.address();
    }

    @Override
    public String getNodeDisplayName() {
        return cluster.cacheClusterId();
    }

    @Override
    protected void setDataSourceConfiguration(@NotNull DBPConnectionConfiguration configuration) throws DBException {
        // The database name is the cache cluster id.
        configuration.setDatabaseName(cluster.cacheClusterId());

        List<CacheNode> nodes = cluster.cacheNodes();
        // With no nodes, or a first node without an endpoint, host and port are left as they
        // already were in the configuration.
        if (nodes.size() > 0) {
            Endpoint endpoint = nodes.get(0).endpoint();
            if (endpoint != null) {
                configuration.setHostName(endpoint.address());
                configuration.setHostPort(CommonUtils.toString(endpoint.port()));
            }
        }

        // The user name is set only when the base class reports one, so an existing user in the
        // configuration is not cleared by a null.
        if (super.getInstanceUserName() != null) {
            configuration.setUserName(getInstanceUserName());
        }

        configuration.setAuthModelId("iam_simple");
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.ELASTICACHE_REDIS;
    }

    @Override
    protected String getInstanceARN() {
        return cluster.arn();
    }

    @Override
    protected String getResourceId() {
        return cluster.cacheClusterId();
    }

    @Override
    protected String getExternalLink() {
        // For cluster id "cache-a" this gives the prefix followed by
        // "cluster-details?cluster=cache-a".
        return getLinkPrefix() + "cluster-details?cluster=" + cluster.cacheClusterId();
    }

    @Property(viewable = true)
    public String getElasticacheRedisClusterStatus() {
        return cluster.cacheClusterStatus();
    }

    @Property(viewable = true)
    public String getRedisNode() {
        // Two nodes "0001" available and "0002" creating produce "id: 0001 status: available; id:
        // 0002 status: creating; ", keeping the trailing separator, and a cluster with no nodes
        // produces an empty string.
        List<CacheNode> nodes = cluster.cacheNodes();
        StringBuilder sb = new StringBuilder();
        for (CacheNode node : nodes) {
            sb.append("id: ");
            sb.append(node.cacheNodeId());
            sb.append(" status: ");
            sb.append(node.cacheNodeStatus());
            sb.append("; ");
        }
        return sb.toString();
    }

    @Property(viewable = true)
    public String getElasticacheRedisNodeType() {
        return cluster.cacheNodeType();
    }
}
