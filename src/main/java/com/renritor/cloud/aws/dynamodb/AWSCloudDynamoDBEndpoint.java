/*
 * Represents DynamoDB's endpoint in one region, built from an SDK Endpoint record plus an account
 * id given by the caller. The endpoint address is used as node id, instance endpoint, database
 * name, host name and ARN. The zone supplies the node name and the region settings for simple IAM
 * authentication. The account id from the constructor is what the class reports as the
 * configuration account id.
 */
package com.renritor.cloud.aws.dynamodb;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

import software.amazon.awssdk.services.dynamodb.model.Endpoint;

/**
 * Endpoint abstraction for connecting to DynamoDB in a region
 */
public class AWSCloudDynamoDBEndpoint extends AWSCloudAbstractInstance {

    @NotNull
    private final Endpoint endpoint;

    @NotNull
    private final String accountId;

    public AWSCloudDynamoDBEndpoint(@NotNull AWSCloudSession session, @NotNull AWSCloudZone region, @NotNull Endpoint endpoint, @NotNull String accountId) {
        super(session, region);
        this.endpoint = endpoint;
        this.accountId = accountId;
    }

    @NotNull
    public String getNodeId() {
        return endpoint.address();
    }

    @Override
    public String getNodeName() {
        return getZone().getName();
    }

    public String getInstanceEndpoint() {
        return endpoint.address();
    }

    @Override
    protected void setDataSourceConfiguration(@NotNull DBPConnectionConfiguration configuration) throws DBException {
        // Database name and host name are both the endpoint address, and no port is set here.
        configuration.setDatabaseName(endpoint.address());

        configuration.setHostName(endpoint.address());
        // The region is recorded twice from the same zone id: as the provider property
        // "regionName" and as the IAM auth property "iam.region".
        configuration.setProviderProperty("regionName", getZone().getZoneId());

        configuration.setAuthModelId("iam_simple");
        configuration.setAuthProperty("iam.region", getZone().getZoneId());
    }

    @Override
    protected AWSCloudService getCloudService() {
        return AWSCloudService.DYNAMODB;
    }

    @Nullable
    @Override
    protected String getInstanceARN() {
        return this.endpoint.address();
    }

    @Nullable
    @Override
    protected String getExternalLink() {
        // The link is the bare prefix, with no per-resource suffix, because this node stands for a
        // whole region rather than one table.
        return getLinkPrefix();
    }

    @Override
    protected String getAccountIdFromConfiguration() {
        // Returns the account id passed to the constructor.
        return accountId;
    }
}
