package com.renritor.cloud.aws;

import com.renritor.net.auth.aws.AWSIAMUtils;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

/**
 * A database instance that an AWS service lists in one zone. The host turns it into a connection with
 * fillConnectionConfiguration.
 */
public abstract class AWSCloudAbstractInstance {

    private final AWSCloudSession session;
    private final AWSCloudZone zone;
    /**
     * Null until fillConnectionConfiguration runs. After that it holds the value from the latest
     * call.
     */
    private String configuredUserName;

    protected AWSCloudAbstractInstance(AWSCloudSession session, AWSCloudZone zone) {
        this.session = session;
        this.zone = zone;
    }

    public AWSCloudZone getZone() {
        return zone;
    }

    public String getAwsRegionId() {
        return zone.getRegion().id();
    }

    public abstract String getNodeId();

    public abstract String getNodeName();

    public String getNodeDisplayName() {
        return getNodeName();
    }

    public String getDescription() {
        return null;
    }

    public abstract String getInstanceEndpoint();

    /**
     * Fills the connection settings of this instance. A user name already in the configuration is the
     * configured user name, which the instance keeps over its own default user.
     *
     * @return whether the driver still needs a password for this connection
     */
    public boolean fillConnectionConfiguration(DBPConnectionConfiguration configuration) throws DBException {
        // Recorded before the subclass fills the configuration, so getInstanceUserName returns the
        // caller's user name and not one the subclass wrote. An empty name counts as none.
        configuredUserName = CommonUtils.nullIfEmpty(configuration.getUserName());
        setDataSourceConfiguration(configuration);
        // Runs after the configuration is filled, so an override sees the values the subclass set.
        return isDriverNeedsPassword(configuration);
    }

    protected abstract void setDataSourceConfiguration(DBPConnectionConfiguration configuration) throws DBException;

    protected abstract AWSCloudService getCloudService();

    public String getCloudServiceId() {
        return getCloudService().getId();
    }

    protected abstract String getInstanceARN();

    protected abstract String getExternalLink();

    /**
     * The AWS console link of the instance.
     */
    public String getConsoleLink() {
        return getExternalLink();
    }

    /**
     * The account that owns the instance when the instance knows it, otherwise null.
     */
    protected String getAccountIdFromConfiguration() {
        // Null makes getAwsResourceARN leave the account part empty.
        return null;
    }

    /**
     * The instance's own name within its service; the node id unless a service names it otherwise.
     */
    protected String getResourceId() {
        return getNodeId();
    }

    /**
     * The user name configured for the connection, or null.
     */
    protected String getInstanceUserName() {
        return configuredUserName;
    }

    /**
     * IAM authentication needs no password.
     */
    protected boolean isDriverNeedsPassword(DBPConnectionConfiguration configuration) {
        return false;
    }

    /**
     * The console's home of the service in the instance's region; service pages follow the '#'.
     */
    protected String getLinkPrefix() {
        return "https://" + getAwsRegionId() + ".console.aws.amazon.com/" + getCloudService().getPrefix() +
            "/home?region=" + getAwsRegionId() + "#";
    }

    /**
     * The instance's ARN; a plain identifier becomes "arn:PARTITION:SERVICE:REGION:ACCOUNT:IDENTIFIER".
     */
    public String getAwsResourceARN() {
        String arn = getInstanceARN();
        // A null or full ARN is returned unchanged.
        if (arn == null || arn.startsWith("arn:")) {
            return arn;
        }
        // With identifier db1, region us-east-1 and no known account, this gives
        // "arn:PARTITION:SERVICE:us-east-1::db1". The empty account leaves two colons side by
        // side.
        return "arn:" + AWSIAMUtils.getArnPartition(getAwsRegionId()) + ":" + getCloudService().getServiceId() + ":" +
            getAwsRegionId() + ":" + CommonUtils.notEmpty(getAccountIdFromConfiguration()) + ":" + arn;
    }
}
