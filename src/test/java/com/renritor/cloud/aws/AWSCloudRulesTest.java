/*
 * Fixes the AWS cloud module's rules as concrete expected outputs. RDS instances are built in
 * memory from SDK model builders and fill fresh connection configurations, and the asserted
 * property maps, auth model ids, region orders and error messages serve as the reference whenever
 * those rule tables change. Region tests parse configuration JSON with Gson, so field names such
 * as isoRegionsEnabled are exercised as they appear in the configuration file.
 */
package com.renritor.cloud.aws;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.renritor.cloud.aws.rds.AWSCloudRdsInstance;
import com.renritor.cloud.model.CPCloudConfiguration;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.model.DBInstance;

class AWSCloudRulesTest {

    /**
     * Builds an instance in eu-west-1 with identifier "db" and master user "master"; the first
     * constructor argument is null, so the filling under test must work without it.
     */
    private static AWSCloudRdsInstance instance(String engine, boolean iam) {
        DBInstance instance = DBInstance.builder().dbInstanceIdentifier("db").engine(engine)
            .iamDatabaseAuthenticationEnabled(iam).masterUsername("master").build();
        return new AWSCloudRdsInstance(null, AWSCloudZone.valueOf(Region.EU_WEST_1), instance);
    }

    /**
     * Returns the filled configuration and drops the boolean result, which is asserted separately
     * below.
     */
    private static DBPConnectionConfiguration fill(String engine, boolean iam) throws DBException {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        instance(engine, iam).fillConnectionConfiguration(configuration);
        return configuration;
    }

    @Test
    void rdsEnginesChooseAuthModelAndSsl() throws DBException {
        // Aurora PostgreSQL with IAM: auth model "iam", PostgreSQL SSL properties with the
        // callback handler, the region taken from the zone, and the master user as user name.
        DBPConnectionConfiguration postgres = fill("aurora-postgresql", true);
        assertEquals("iam", postgres.getAuthModelId());
        assertEquals(Map.of("ssl", "true", "sslmode", "require", "sslpasswordcallback",
            "org.jkiss.dbeaver.runtime.net.DefaultCallbackHandler"), postgres.getProperties());
        assertEquals("eu-west-1", postgres.getAuthProperty("iam.region"));
        assertEquals("master", postgres.getUserName());
        // The boolean result differs by case: false for Aurora PostgreSQL with IAM, true for MySQL
        // without it.
        assertFalse(instance("aurora-postgresql", true).fillConnectionConfiguration(new DBPConnectionConfiguration()));
        assertTrue(instance("mysql", false).fillConnectionConfiguration(new DBPConnectionConfiguration()));

        // Without IAM, MySQL gets the native model and three SSL properties.
        DBPConnectionConfiguration mysql = fill("mysql", false);
        assertEquals("native", mysql.getAuthModelId());
        assertEquals(Map.of("useSSL", "true", "requireSSL", "true", "sslMode", "REQUIRED"), mysql.getProperties());

        // MariaDB with IAM gets only useSSL.
        DBPConnectionConfiguration mariadb = fill("mariadb", true);
        assertEquals("iam", mariadb.getAuthModelId());
        assertEquals(Map.of("useSSL", "true"), mariadb.getProperties());

        // Edition-suffixed engine names map to family auth models: Oracle SE2 and SQL Server
        // Express to their native models, and DB2 with IAM to "iam".
        assertEquals("oracle_native", fill("oracle-se2", false).getAuthModelId());
        assertEquals("sqlserver_database", fill("sqlserver-ex", false).getAuthModelId());
        assertEquals("iam", fill("db2-se", true).getAuthModelId());
        // An unsupported edition fails with the engine name upper-cased and dashes turned into
        // underscores, so "sqlserver-web" shows as "SQLSERVER_WEB".
        assertEquals("RDS engine 'SQLSERVER_WEB' not supported",
            assertThrows(DBException.class, () -> fill("sqlserver-web", false)).getMessage());
    }

    @Test
    void configuredUserNameWinsOverTheMasterUser() throws DBException {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUserName("reporter");
        var instance = new AWSCloudRdsInstance(null, AWSCloudZone.valueOf(Region.US_EAST_1),
            DBInstance.builder().engine("postgres").iamDatabaseAuthenticationEnabled(false).masterUsername("master").build());
        // A user name that is already set is kept instead of the master user.
        assertTrue(instance.fillConnectionConfiguration(configuration));
        assertEquals("reporter", configuration.getUserName());
    }

    @Test
    void providerMakesNoCloudFromAConfigurationOfAnotherType() {
        // A base CPCloudConfiguration is not an AWS configuration, so no cloud is created from it.
        assertNull(AWSCloudUtils.getAwsCloudProvider().getInstance().createCloudFromConfiguration(new CPCloudConfiguration()));
    }

    private static List<String> regions(String configuration) {
        // A null string means no configuration at all, which getAllRegions treats differently from
        // an empty JSON object.
        AWSCloudConfiguration awsConfig = configuration == null ? null : new Gson().fromJson(configuration, AWSCloudConfiguration.class);
        return AWSCloudUtils.getAllRegions(awsConfig).stream().map(Region::id).toList();
    }

    @Test
    void regionsAreFilteredByConfigurationAndOrdered() {
        // With no configuration, GovCloud regions are listed last, ISO regions and aws-global are
        // left out, us-east-1 comes first, us-west-2 precedes af-south-1, and eu-west-1 precedes
        // us-gov-east-1.
        List<String> defaults = regions(null);
        assertTrue(defaults.contains("us-gov-west-1"));
        assertFalse(defaults.stream().anyMatch(r -> r.contains("-iso") || r.equals("aws-global")));
        assertEquals("us-east-1", defaults.getFirst());
        assertTrue(defaults.indexOf("us-west-2") < defaults.indexOf("af-south-1"));
        assertTrue(defaults.indexOf("eu-west-1") < defaults.indexOf("us-gov-east-1"));
        assertEquals("us-gov-west-1", defaults.getLast());

        // An empty configuration object drops GovCloud as well, and isoRegionsEnabled adds ISO
        // regions such as us-iso-east-1.
        List<String> noGov = regions("{}");
        assertFalse(noGov.stream().anyMatch(r -> r.contains("-gov") || r.contains("-iso")));
        assertTrue(regions("{\"isoRegionsEnabled\": true}").contains("us-iso-east-1"));
    }

    @Test
    void superRegionsGroupRegionsByPrefix() {
        // Known prefixes map to names, with me counted as Asia; an unmapped prefix such as il
        // comes back as itself, and "local" gives null.
        assertEquals("GovCloud", AWSCloudUtils.getSuperRegion(Region.US_GOV_WEST_1));
        assertEquals("North America", AWSCloudUtils.getSuperRegion(Region.CA_CENTRAL_1));
        assertEquals("South America", AWSCloudUtils.getSuperRegion(Region.SA_EAST_1));
        assertEquals("Asia", AWSCloudUtils.getSuperRegion(Region.ME_SOUTH_1));
        assertEquals("Africa", AWSCloudUtils.getSuperRegion(Region.AF_SOUTH_1));
        assertEquals("il", AWSCloudUtils.getSuperRegion(Region.of("il-central-1")));
        assertNull(AWSCloudUtils.getSuperRegion(Region.of("local")));
    }

    @Test
    void regionsMustShareOnePartition() throws DBException {
        // Two regions of the standard partition pass; adding cn-north-1 fails with a message
        // listing the regions in the given order, and an empty list also fails.
        AWSCloudUtils.checkPartitions(List.of("us-east-1", "eu-west-1"));
        assertEquals("Multiple partition metadata found for regions [us-east-1, cn-north-1]",
            assertThrows(DBException.class, () -> AWSCloudUtils.checkPartitions(List.of("us-east-1", "cn-north-1"))).getMessage());
        assertThrows(DBException.class, () -> AWSCloudUtils.checkPartitions(List.of()));
    }
}
