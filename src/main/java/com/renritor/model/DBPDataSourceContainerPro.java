package com.renritor.model;

import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * A data source whose connection parameters may come from an external parameters provider.
 */
public interface DBPDataSourceContainerPro extends DBPDataSourceContainer {

    /**
     * Null when the connection's parameters are not read from an external provider.
     */
    DBPDatasourceExternalParameters getExternalParametersConfig();
}
