package com.renritor.model.datasource.parameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.renritor.cloud.model.AbstractDBPCloudParametersConfiguration;
import com.renritor.model.DBPDataSourceContainerPro;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Reads a data source's connection parameters from outside the host, with settings of type C.
 */
public abstract class DBPAbstractParametersProvider<C extends AbstractDBPCloudParametersConfiguration> {

    public abstract C createDefaultConfiguration();

    /**
     * The default configuration with the data source's provider settings filled in by field name.
     */
    public C getConfiguration(DBPDatasourceExternalParameters parameters, Class<? extends C> type) {
        // The instance creator makes Gson start from the default configuration. Settings absent
        // from the map keep their defaults, and the transient mapping rule survives.
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(type, (InstanceCreator<C>) t -> createDefaultConfiguration())
            .create();
        // Round-trips the settings map through a JSON tree to bind it to fields by name.
        return gson.fromJson(gson.toJsonTree(parameters.getConfiguration()), type);
    }

    /**
     * The parameters that the data source's external parameters name; null when it has none.
     */
    public Map<String, String> readParameters(DBRProgressMonitor monitor, DBPDataSourceContainerPro dataSource) throws DBException {
        // The base refuses; only subclasses that override this read data sources.
        throw new DBCFeatureNotSupportedException("Parameters provider " + getClass().getSimpleName() + " does not read data sources");
    }
}
