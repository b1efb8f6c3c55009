/*
 * Represents one Aurora DSQL cluster summary as a cloud node whose connection details are built
 * rather than read from the summary. The host name comes from the cluster identifier and the zone
 * name, the port, database and user are fixed, and authentication uses the "iam_dsql" model with
 * the zone id as region. The identifier serves as node name, display name, resource id and a
 * viewable property. The ARN serves as node id and instance ARN.
 */
package com.renritor.cloud.aws.dsql;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dsql.model.ClusterSummary;

public class AWSCloudDsqlCluster extends AWSCloudAbstractInstance {

    private final ClusterSummary clusterSummary;

    public AWSCloudDsqlCluster(@NotNull AWSCloudSession session, @NotNull AWSCloudZone zone, @NotNull ClusterSummary clusterSummary) {
        super(session, zone);
        this.clusterSummary = clusterSummary;
    }

    @NotNull
    public String getNodeId() {
        return clusterSummary.arn();
    }

    @Override
    public String getNodeName() {
        return clusterSummary.identifier();
    }

    @Override
    public String getNodeDisplayName() {
        return clusterSummary.identifier();
    }

    @Override
    protected String getResourceId() {
        return this.clusterSummary.identifier();
    }

    public String getInstanceEndpoint() {
        return getHostName();
    }

    /**
     * For identifier "abc" in a zone named "us-east-1" this gives "abc.dsql.us-east-1.on.aws"; the
     * host uses the zone's name while the auth region below uses its zone id.
     */
    private String getHostName() {
        return this.clusterSummary.identifier() + ".dsql." + this.getZone().getName() + ".on.aws";
    }

    @Override
    protected void setDataSourceConfiguration(@NotNull DBPConnectionConfiguration configuration) throws DBException {
        // Database "postgres" and port 5432 are constants, and the user name resolves to this
        // class's override, so every configuration gets "admin".
        configuration.setDatabaseName("postgres");
        configuration.setHostName(getHostName());
        configuration.setHostPort(CommonUtils.toString(5432));
        configuration.setUserName(getInstanceUserName());

        // IAM DSQL auth needs the region, taken from the zone id, alongside the host built from
        // the zone name.
        configuration.setAuthModelId("iam_dsql");
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.DSQL;
    }

    @Nullable
    @Override
    @Property(viewable = true, order = 40)
    protected String getInstanceARN() {
        return this.clusterSummary.arn();
    }

    @Nullable
    @Override
    protected String getExternalLink() {
        // For identifier "abc" the link becomes the prefix followed by "database:id=abc".
        return getLinkPrefix() + "database:id=" + this.clusterSummary.identifier();
    }

    @Override
    protected String getInstanceUserName() {
        // A constant, so no user name is taken from the base class or the summary.
        return "admin";
    }

    @Property(viewable = true, order = 40)
    public String getClusterIdentifier() {
        return this.clusterSummary.identifier();
    }
}
