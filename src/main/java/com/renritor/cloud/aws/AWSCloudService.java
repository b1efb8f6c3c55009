/*
 * Maps each supported AWS database service to four values: a short id, the AWS service family, the
 * driver used to connect (provider id plus driver id) and a prefix string. Lookups work both ways,
 * from a connection driver back to the service and from the id to the service. Both scan the
 * constants in declaration order, stop at the first match and return null when nothing matches.
 */
package com.renritor.cloud.aws;

import org.jkiss.api.CompositeObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;

public enum AWSCloudService {

    // i.e. RDS
    RDS_POSTGRESQL  ("postgresql", "rds",                            new CompositeObjectId("postgresql", "postgres-jdbc"), "rds"),
    /**
     * Ids taken from AWSDatabaseEngine keep the RDS engine strings in one place; here they resolve
     * to "mysql" and "mariadb".
     */
    RDS_MYSQL       (AWSDatabaseEngine.MYSQL.getEngineId(),          "rds", new CompositeObjectId("mysql-ee", "mysql8"), "rds"),
    RDS_MARIADB     (AWSDatabaseEngine.MARIADB.getEngineId(),        "rds", new CompositeObjectId("mysql-ee", "mariaDB"), "rds"),
    RDS_ORACLE      ("oracle", "rds",                                new CompositeObjectId("oracle-ee", "oracle_thin"), "rds"),
    RDS_SQLSERVER   ("sqlserver", "rds",                             new CompositeObjectId("sqlserver-ee", "microsoft"), "rds"),

    // i.e Redshift
    REDSHIFT                ("redshift", "redshift",                 new CompositeObjectId("redshift", "redshift-jdbc"), "redshiftv2"),
    /**
     * Shares its driver with REDSHIFT, so a lookup by driver can never return this entry.
     */
    REDSHIFT_SERVERLESS     ("redshift-serverless", "redshift",      new CompositeObjectId("redshift", "redshift-jdbc"), "redshiftv2"),

    // i.e Athena
    ATHENA                  ("athena", "athena",                     new CompositeObjectId("athena_pro", "aws_athena_jdbc_simba_pro"), "athena"),

    // i.e DynamoDB
    DYNAMODB                ("dynamodb", "dynamodb",                 new CompositeObjectId("dynamodb", "dynamodb"), "dynamodb"),

    // AWS DocumentDB
    DOCUMENTDB              (AWSDatabaseEngine.DOCDB.getEngineId(), "documentdb",       new CompositeObjectId("aws-documentdb", "documentdb"), AWSDatabaseEngine.DOCDB.getEngineId()),
    // AWS Keyspaces
    KEYSPACES               ("keyspaces", "keyspaces",              new CompositeObjectId("aws_keyspaces", "keyspaces"), "keyspaces"),

    // ElasticCache Redis
    ELASTICACHE_REDIS       ("elasticache", "elasticache",          new CompositeObjectId("redis", "redis_jedis"), "redis"),

    // AWS Neptune
    NEPTUNE                ("neptune", "neptune",                   new CompositeObjectId("aws_neptune", "neptune"), "neptune"),

    // AWS Timestream
    TIMESTREAM              ("timestream", "timestream",            new CompositeObjectId("aws_timestream", "timestream"), "timestream"),

    // AWS DSQL
    DSQL                    ("dsql", "dsql",                        new CompositeObjectId("aurora-dsql", "aurora-dsql"), "dsql"),


    /**
     * Fallback entry with an empty service id and the unknown driver constant. It is part of
     * values(), so getServiceById("unknown") returns it and a driver lookup can match it as well.
     */
    UNKNOWN                 ("unknown", "",  AWSCloudConstants.UNKNOWN_DRIVER, "unknown"),
    ;

    private final String id;
    private final String serviceId;
    /**
     * Holds the driver's provider id as primaryId and its driver id as secondaryId;
     * getServiceByDriver compares these two parts separately.
     */
    private final CompositeObjectId driver;
    private final String prefix;

    AWSCloudService(String id, String serviceId, CompositeObjectId driver, String prefix) {
        this.id = id;
        this.serviceId = serviceId;
        this.driver = driver;
        this.prefix = prefix;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Resolves the driver through the global driver registry on every call rather than caching it,
     * so the result follows whatever drivers are registered at that moment.
     */
    public DBPDriver getInstanceDriver() throws DBException {
        return DataSourceProviderRegistry.getInstance().findDriver(driver);
    }

    /**
     * Both the provider id and the driver id must match. Because REDSHIFT and REDSHIFT_SERVERLESS
     * share one driver, a Redshift driver always resolves to REDSHIFT, the one declared first.
     */
    public static AWSCloudService getServiceByDriver(@NotNull DBPDriver driver) {
        for (var service : values()) {
            if (service.driver.primaryId().equals(driver.getProviderId())
                && service.driver.secondaryId().equals(driver.getId())) {
                return service;
            }
        }
        return null;
    }

    /**
     * Compares against the id field, not the constant name, and is case-sensitive: "postgresql"
     * finds RDS_POSTGRESQL, while "RDS_POSTGRESQL" returns null.
     */
    public static AWSCloudService getServiceById(@NotNull String id) {
        for (AWSCloudService s : values()) {
            if (s.getId().equals(id)) {
                return s;
            }
        }
        return null;
    }
}
