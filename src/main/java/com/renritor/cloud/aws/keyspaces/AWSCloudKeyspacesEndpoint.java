/*
 * Represents the Amazon Keyspaces service of one region; it wraps no SDK object, so every value
 * comes from the zone and the region id. The port is the Keyspaces driver's default, with 9142 as
 * the fallback. That port is used both for the displayed endpoint and for the connection
 * configuration. The configuration sets the host to the bare region id and uses the
 * "iam_keyspaces" auth model.
 */
package com.renritor.cloud.aws.keyspaces;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.net.auth.aws.AWSIAMUtils;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

/**
 * Endpoint abstraction for connecting to Keyspaces in a region
 */
public class AWSCloudKeyspacesEndpoint extends AWSCloudAbstractInstance {

    public AWSCloudKeyspacesEndpoint(@NotNull AWSCloudSession session, @NotNull AWSCloudZone region) {
        super(session, region);
    }

    @NotNull
    public String getNodeId() {
        return getAwsRegionId();
    }

    @Override
    public String getNodeName() {
        return getZone().getName();
    }

    public String getInstanceEndpoint() {
        // For region "eu-west-1" and port 9142 this yields
        // "cassandra.eu-west-1.amazonaws.com:9142".
        return ("cassandra." + getAwsRegionId() + ".amazonaws.com") + ":" + getKeyspacesPortNumber();
    }

    public int getKeyspacesPortNumber() {
        // 9142 is kept only when looking up the driver's default port throws DBException;
        // otherwise the driver's value, converted to an int, replaces it.
        int defPort = 9142;
        try {
            defPort = CommonUtils.toInt(AWSCloudService.KEYSPACES.getInstanceDriver().getDefaultPort());
        } catch (DBException e) {
            // ignore
        }
        return defPort;
    }

    @Override
    protected void setDataSourceConfiguration(@NotNull DBPConnectionConfiguration configuration) throws DBException {
        // The host is the bare region id, not the full host name shown by getInstanceEndpoint.
        configuration.setHostName(getAwsRegionId());
        configuration.setHostPort(String.valueOf(getKeyspacesPortNumber()));

        configuration.setAuthModelId("iam_keyspaces");
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.KEYSPACES;
    }

    @Nullable
    @Override
    protected String getInstanceARN() {
        // Built as "arn:", the partition that AWSIAMUtils reports for the region, ":keyspaces:"
        // and the region id; for region "eu-west-1" and partition P this is
        // "arn:P:keyspaces:eu-west-1".
        return"arn:" + AWSIAMUtils.getArnPartition(getAwsRegionId()) + ":keyspaces:" + getAwsRegionId();
    }

    @Nullable
    @Override
    protected String getExternalLink() {
        // The link is only the prefix, since the node covers a whole region rather than one
        // keyspace.
        return getLinkPrefix();
    }
}
