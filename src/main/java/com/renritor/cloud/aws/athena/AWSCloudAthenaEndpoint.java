/*
 * Represents Athena in one AWS region as a connectable cloud instance. The node id, endpoint and
 * ARN are all derived from the region id, and setDataSourceConfiguration fills a connection
 * configuration for IAM-based Athena authentication in that region. The account id given at
 * construction goes into the query-results S3 location and is also reported as the configured
 * account id.
 */
package com.renritor.cloud.aws.athena;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.net.auth.aws.AWSIAMUtils;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

/**
 * AWS Cloud Athena instance
 */
public class AWSCloudAthenaEndpoint extends AWSCloudAbstractInstance {

    private String accountId;

    public AWSCloudAthenaEndpoint(AWSCloudSession session, AWSCloudZone region, String accountId) {
        super(session, region);
        this.accountId = accountId;
    }

    public String getNodeId() {
        return getAwsRegionId();
    }

    @Override
    public String getNodeName() {
        return getZone().getName();
    }

    public String getInstanceEndpoint() {
        // For region us-east-1 and port 443 this yields "athena.us-east-1.amazonaws.com:443".
        return "athena." + getAwsRegionId() + ".amazonaws.com:" + getAthenaPortNumber();
    }

    public int getAthenaPortNumber() {
        // Default port is 443
        int defPort = 443;
        // The port comes from the Athena driver's default port; if looking up the driver throws
        // DBException, 443 is kept.
        try {
            defPort = CommonUtils.toInt(AWSCloudService.ATHENA.getInstanceDriver().getDefaultPort());
        } catch (DBException e) {
            // ignore
        }
        return defPort;
    }

    @Override
    protected void setDataSourceConfiguration(DBPConnectionConfiguration configuration) throws DBException {
        configuration.setServerName(getAwsRegionId());
        configuration.setDatabaseName("s3://aws-athena-query-results-" + accountId + "-" + getAwsRegionId());
        // The host name is cleared, because the region is carried in the server name instead.
        configuration.setHostName(null);
        configuration.setHostPort(String.valueOf(getAthenaPortNumber()));
        configuration.setAuthModelId("iam_athena");
        // The IAM region property takes the zone id, whereas the server name uses getAwsRegionId.
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.ATHENA;
    }

    @Override
    protected String getInstanceARN() {
        // The ARN holds only the partition, service and region, with no account or resource
        // segment.
        return "arn:" + AWSIAMUtils.getArnPartition(getAwsRegionId()) + ":athena:" + getAwsRegionId();
    }

    @Override
    protected String getExternalLink() {
        return getLinkPrefix();
    }

    @Override
    protected String getAccountIdFromConfiguration() {
        return accountId;
    }
}
