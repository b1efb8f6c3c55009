/*
 * Presents one Timestream database, from an AWS SDK `Database` description, as a cloud instance
 * node. The node id, name and endpoint are all the database name. The connection configuration
 * sets only the `iam_timestream` auth model, a host name equal to the region id, and the IAM
 * region; no database name or port is set.
 */
package com.renritor.cloud.aws.timestream;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

import software.amazon.awssdk.services.timestreamwrite.model.Database;

public class AWSCloudTimestreamDatabase extends AWSCloudAbstractInstance {

    private final Database database;

    public AWSCloudTimestreamDatabase(AWSCloudSession session, AWSCloudZone region, Database database) {
        super(session, region);
        this.database = database;
    }

    public String getNodeId() {
        return database.databaseName();
    }

    @Override
    public String getNodeName() {
        return getNodeId();
    }

    public String getInstanceEndpoint() {
        return getNodeId();
    }

    
    @Override
    protected void setDataSourceConfiguration(DBPConnectionConfiguration configuration)
            throws DBException {
        configuration.setAuthModelId("iam_timestream");
        // The host name is the region id rather than an endpoint address.
        configuration.setHostName(getAwsRegionId());
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.TIMESTREAM;
    }

    @Override
    protected String getInstanceARN() {
        return database.arn();
    }

    @Override
    protected String getExternalLink() {
        // For database "metrics" the link is the prefix followed by "databases/metrics".
        return getLinkPrefix() + "databases/" + database.databaseName();
    }

}
