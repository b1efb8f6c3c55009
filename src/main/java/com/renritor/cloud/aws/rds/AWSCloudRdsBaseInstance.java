/*
 * Base for RDS-backed instance nodes that adds engine-specific connection defaults.
 * setDefaultDataSourceConfiguration picks the auth model and SSL driver properties by engine
 * family. isDriverNeedsPassword tells the base instance class that no password is needed once the
 * IAM auth model is chosen. Subclasses first fill host, port and user, and then call the default
 * setup.
 */
package com.renritor.cloud.aws.rds;

import com.renritor.cloud.aws.AWSCloudAbstractInstance;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.cloud.aws.AWSDatabaseEngine;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.runtime.net.DefaultCallbackHandler;

import software.amazon.awssdk.services.rds.model.DBInstance;

public abstract class AWSCloudRdsBaseInstance extends AWSCloudAbstractInstance {

    protected AWSCloudRdsBaseInstance(AWSCloudSession session, AWSCloudZone zone) {
        super(session, zone);
    }

    @Override
    protected boolean isDriverNeedsPassword(DBPConnectionConfiguration configuration) {
        // Only the exact "iam" id skips the password; "iam_neptune", "native", any other id or a
        // null id still require one.
        if ("iam".equals(configuration.getAuthModelId())) {
            return false;
        }
        return true;
    }

    protected void setDefaultDataSourceConfiguration(
        DBInstance dbInstance,
        AWSDatabaseEngine instanceFamily,
        DBPConnectionConfiguration configuration
    ) throws DBException {
        // instanceFamily must not be null, since a switch over a null enum throws
        // NullPointerException.
        switch (instanceFamily) {
            // PostgreSQL-family engines follow the instance's IAM flag and require SSL through the
            // driver's "sslmode" property.
            case AURORA_POSTGRESQL, POSTGRES -> {
                if (dbInstance.iamDatabaseAuthenticationEnabled()) {
                    configuration.setAuthModelId("iam");
                } else {
                    configuration.setAuthModelId("native");
                }
                configuration.setProperty("ssl", "true");
                configuration.setProperty("sslmode", "require");
                configuration.setProperty(
                    "sslpasswordcallback",
                    DefaultCallbackHandler.class.getName()
                );
            }
            // MySQL-family engines follow the instance's IAM flag and require SSL through three
            // driver properties.
            case MYSQL, AURORA, AURORA_MYSQL -> {
                if (dbInstance.iamDatabaseAuthenticationEnabled()) {
                    configuration.setAuthModelId("iam");
                } else {
                    configuration.setAuthModelId("native");
                }
                configuration.setProperty("useSSL", "true");
                configuration.setProperty("requireSSL", "true");
                configuration.setProperty("sslMode", "REQUIRED");
            }
            case MARIADB -> {
                // MariaDB uses IAM when the instance has it enabled, and requires SSL.
                if (dbInstance.iamDatabaseAuthenticationEnabled()) {
                    configuration.setAuthModelId("iam");
                } else {
                    configuration.setAuthModelId("native");
                }
                // Unlike the MySQL branch, only "useSSL" is set here.
                configuration.setProperty("useSSL", "true");
            }
            // Oracle and SQL Server engines always get their own auth model, replacing any IAM or
            // native choice made by the caller.
            case ORACLE_SE, ORACLE_SE1, ORACLE_SE2, ORACLE_EE -> {
                configuration.setAuthModelId("oracle_native");
            }
            case SQLSERVER_SE, SQLSERVER_EE, SQLSERVER_EX -> {
                configuration.setAuthModelId("sqlserver_database");
            }
            // The configuration is left as the caller set it, including its auth model.
            case DOCDB -> {
                // No extra settings for DocumentDB
            }
            // Any family not listed above, for example one added to the enum later, is rejected
            // with its name in the message.
            default -> {
                throw new DBException("RDS engine '" + instanceFamily + "' not supported");
            } 
        }
    }

    @Override
    public String toString() {
        // The ARN is used as the text form of the node.
        return getAwsResourceARN();
    }
}
