/*
 * Lists AWS database engine ids as plain strings, such as "aurora-postgresql" or "docdb".
 * AWSCloudService reuses the MYSQL, MARIADB and DOCDB ids for its service ids, and the DOCDB id
 * also as a prefix.
 */
package com.renritor.cloud.aws;

public enum AWSDatabaseEngine {
    AURORA("aurora"),
    AURORA_MYSQL("aurora-mysql"),
    AURORA_POSTGRESQL("aurora-postgresql"),
    POSTGRES("postgres"),
    MYSQL("mysql"),
    MARIADB("mariadb"),
    ORACLE_SE("oracle-se"),
    ORACLE_SE1("oracle-se1"),
    ORACLE_SE2("oracle-se2"),
    ORACLE_EE("oracle-ee"),
    SQLSERVER_SE("sqlserver-se"),
    SQLSERVER_EE("sqlserver-ee"),
    SQLSERVER_EX("sqlserver-ex"),
    SQLSERVER_WEB("sqlserver-web"),
    DOCDB("docdb"),
    ;
    private final String engineId;

    AWSDatabaseEngine(String engineId) {
        this.engineId = engineId;
    }

    public String getEngineId() {
        return engineId;
    }
}
