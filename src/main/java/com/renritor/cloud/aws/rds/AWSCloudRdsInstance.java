/*
 * Presents a single RDS DB instance as a cloud node backed by its DBInstance description.
 * setDataSourceConfiguration copies the database name, the endpoint host and port, and the user,
 * then sets IAM or native auth with the zone as region. If the engine string matches a known
 * family, it applies the base class defaults, which can replace that auth model. getCloudService
 * maps the same family to a service kind. The annotated getters expose identifier, engine,
 * version, status and class for property views.
 */
package com.renritor.cloud.aws.rds;

import com.renritor.cloud.aws.AWSCloudService;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudZone;
import com.renritor.cloud.aws.AWSDatabaseEngine;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.Endpoint;

public class AWSCloudRdsInstance extends AWSCloudRdsBaseInstance {

    /**
     * Lists 13 engine families; DOCDB is not among them, although the methods below still handle
     * it.
     */
    public static final AWSDatabaseEngine[] SUPPORTED_RDS_ENGINES = new AWSDatabaseEngine[]{
        AWSDatabaseEngine.AURORA, AWSDatabaseEngine.AURORA_MYSQL, AWSDatabaseEngine.AURORA_POSTGRESQL,
        AWSDatabaseEngine.MARIADB, AWSDatabaseEngine.MYSQL, AWSDatabaseEngine.POSTGRES,
        AWSDatabaseEngine.ORACLE_SE, AWSDatabaseEngine.ORACLE_SE1, AWSDatabaseEngine.ORACLE_SE2, AWSDatabaseEngine.ORACLE_EE,
        AWSDatabaseEngine.SQLSERVER_SE, AWSDatabaseEngine.SQLSERVER_EE, AWSDatabaseEngine.SQLSERVER_EX
    };

    private final DBInstance dbInstance;

    public AWSCloudRdsInstance(AWSCloudSession session, AWSCloudZone zone, DBInstance dbInstance) {
        super(session, zone);
        this.dbInstance = dbInstance;
    }

    public String getNodeId() {
        return dbInstance.dbInstanceIdentifier();
    }

    @Override
    public String getNodeName() {
        return dbInstance.dbInstanceIdentifier();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getNodeDisplayName() {
        // Example: instance "db1" in cluster "c1" shows as "db1@c1"; with no cluster id it shows
        // as "db1".
        if (CommonUtils.isEmpty(dbInstance.dbClusterIdentifier())) {
            return dbInstance.dbInstanceIdentifier();
        }
        return dbInstance.dbInstanceIdentifier() + "@" + dbInstance.dbClusterIdentifier();
    }

    public String getInstanceEndpoint() {
        Endpoint endpoint = dbInstance.endpoint();
        // Returns null when the description carries no endpoint.
        return endpoint == null ? null : endpoint.address();
    }

    @Override
    protected void setDataSourceConfiguration(DBPConnectionConfiguration configuration) throws DBException {
        configuration.setDatabaseName(dbInstance.dbName());
        Endpoint endpoint = dbInstance.endpoint();
        // Without an endpoint, host and port keep whatever values the configuration already had.
        if (endpoint != null) {
            configuration.setHostName(endpoint.address());
            configuration.setHostPort(CommonUtils.toString(endpoint.port()));
        }
        configuration.setUserName(getInstanceUserName());

        var instanceFamily = getInstanceFamilyByEngine(dbInstance.engine());

        // Set here so that an unknown engine or DOCDB still gets an auth model; for Oracle and SQL
        // Server the defaults below replace it.
        if (dbInstance.iamDatabaseAuthenticationEnabled()) {
            configuration.setAuthModelId("iam");
        } else {
            configuration.setAuthModelId("native");
        }
        // The region is set even for native auth, where it goes unused.
        configuration.setAuthProperty("iam.region", getZone().getZoneId());

        // The null check avoids the base switch, so an unrecognized engine is configured without
        // throwing.
        if (instanceFamily != null) {
            setDefaultDataSourceConfiguration(dbInstance, instanceFamily, configuration);
        }
    }

    @Override
    protected AWSCloudService getCloudService() {
        var instanceEngineFamily = getInstanceFamilyByEngine(dbInstance.engine());

        if (instanceEngineFamily == null) {
            return AWSCloudService.UNKNOWN;
        }

        return switch (instanceEngineFamily) {
            case POSTGRES, AURORA_POSTGRESQL -> AWSCloudService.RDS_POSTGRESQL;
            case MYSQL, AURORA, AURORA_MYSQL -> AWSCloudService.RDS_MYSQL;
            case MARIADB -> AWSCloudService.RDS_MARIADB;
            case DOCDB -> AWSCloudService.DOCUMENTDB;
            case ORACLE_SE, ORACLE_SE1, ORACLE_SE2, ORACLE_EE -> AWSCloudService.RDS_ORACLE;
            case SQLSERVER_SE, SQLSERVER_EE, SQLSERVER_EX -> AWSCloudService.RDS_SQLSERVER;
            default -> AWSCloudService.UNKNOWN;
        };
    }

    /**
     * Returns the first family whose engine id equals engineId exactly, case included; no match
     * yields null.
     */
    public static AWSDatabaseEngine getInstanceFamilyByEngine(String engineId) {
        AWSDatabaseEngine instanceEngineFamily = null;
        for (AWSDatabaseEngine engine : AWSDatabaseEngine.values()) {
            if (engine.getEngineId().equals(engineId)) {
                instanceEngineFamily = engine;
                break;
            }
        }
        return instanceEngineFamily;
    }

    @Override
    protected String getInstanceUserName() {
        String userName = super.getInstanceUserName();
        // The master username is the fallback only when the base class supplies no user name.
        return userName != null ? userName : dbInstance.masterUsername();
    }

    @Override
    protected String getInstanceARN() {
        return dbInstance.dbInstanceArn();
    }

    @Override
    protected String getExternalLink() {
        // Example: instance "db1" in a cluster gives the prefix followed by
        // "database:id=db1;is-cluster=true"; without a cluster id the flag is false.
        return getLinkPrefix() + "database:id=" + dbInstance.dbInstanceIdentifier() + ";is-cluster=" + !CommonUtils.isEmpty(dbInstance.dbClusterIdentifier());
    }

    /**
     * The order values, from 40 to 54, fix where these fields appear among the node's viewable
     * properties.
     */
    @Property(viewable = true, order = 40)
    public String getRdsInstanceIdentifier() {
        return dbInstance.dbInstanceIdentifier();
    }

    @Property(viewable = true, order = 50)
    public String getRdsEngine() {
        return dbInstance.engine();
    }

    @Property(viewable = true, order = 51)
    public String getRdsEngineVersion() {
        return dbInstance.engineVersion();
    }

    @Property(viewable = true, order = 53)
    public String getRdsInstanceStatus() {
        return dbInstance.dbInstanceStatus();
    }

    @Property(viewable = true, order = 54)
    public String getRdsInstanceClass() {
        return dbInstance.dbInstanceClass();
    }
}
