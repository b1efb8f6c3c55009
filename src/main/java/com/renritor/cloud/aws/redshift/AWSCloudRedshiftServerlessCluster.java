/*
 * Presents one Redshift Serverless workgroup as a cloud instance node. The SDK `Workgroup` is used
 * only for its name and id. The host name and ARN are assembled from the workgroup name or id, the
 * account id passed to the constructor, and the region id. Connection settings use the fixed
 * database "dev" and port 5439 with IAM auth, and never set a real user name.
 */
package com.renritor.cloud.aws.redshift;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.net.auth.aws.AWSIAMUtils;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.redshiftserverless.model.Workgroup;

public class AWSCloudRedshiftServerlessCluster extends AWSCloudAbstractInstance { 

    private final String accountId;
    private final Workgroup workgroup;


    public AWSCloudRedshiftServerlessCluster(AWSCloudSession session, AWSCloudZone zone, String accountId, Workgroup workgroup) {
        super(session, zone);
        this.accountId = accountId;
        this.workgroup = workgroup;
    }

    public String getNodeId() {
        // With region "us-east-1" and workgroup "wg1" the id is "us-east-1.wg1", while the name
        // and display name use a space instead.
        return getAwsRegionId() + "." + workgroup.workgroupName();
    }

    @Override
    public String getNodeName() {
        return getAwsRegionId() + " " + workgroup.workgroupName();
    }
    
    public String getInstanceEndpoint() {
        // For workgroup "wg1", account "acct" and region "us-east-1" this yields
        // "wg1.acct.us-east-1.redshift-serverless.amazonaws.com".
        return workgroup.workgroupName() + "." + accountId + "." + getAwsRegionId() + ".redshift-serverless.amazonaws.com";
    }

    @Override
    public String getNodeDisplayName() {
        return getAwsRegionId() + " " + workgroup.workgroupName();
    }
    
    @Override
    protected void setDataSourceConfiguration(DBPConnectionConfiguration configuration)
            throws DBException {
        // Default serverless database name and port
        configuration.setDatabaseName("dev");
        configuration.setHostName(getInstanceEndpoint());
        configuration.setHostPort(CommonUtils.toString(5439));

        // `getInstanceUserName` here always returns null, so the user name is set to null.
        configuration.setUserName(getInstanceUserName());
        configuration.setAuthModelId("redshift_iam");
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.REDSHIFT_SERVERLESS;
    }

    @Override
    protected String getInstanceUserName() {
        // Unlike the provisioned cluster, the superclass user name is not consulted.
        return null;
    }

    @Override
    protected String getInstanceARN() {
        // Format is arn:<partition>:redshift-serverless:<region>:<account>/<workgroupId>, with the
        // partition derived from the region id.
        return "arn:" + AWSIAMUtils.getArnPartition(getAwsRegionId()) + ":redshift-serverless:" + getAwsRegionId() + ":" + accountId + "/" + workgroup.workgroupId();
    }

    @Override
    protected String getResourceId() {
        // Uses the workgroup name as the resource id.
        return workgroup.workgroupName();
    }


    @Override
    protected String getExternalLink() {
        // No per-workgroup path is added, so the link is the bare prefix.
        return getLinkPrefix();
    }
}
