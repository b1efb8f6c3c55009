/*
 * Plain holder for a data source's id, name, connection settings, extension objects and link to an
 * external parameters provider, with the owning project attached separately. The project field is
 * transient, so serialization skips it, and whoever builds a descriptor must call setProject.
 * SMContextVariableResolver reaches the workspace through getProject, which therefore must be set
 * before variables are resolved.
 */
package com.renritor.model.datasource;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * A data source of a project, as the workspace's data source file describes it.
 */
public class DataSourceDescriptorPRO implements DBPDataSourceContainerPro {

    private String id;
    private String name;
    /**
     * These defaults give a new descriptor an empty connection configuration and no extensions.
     */
    private DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
    private Map<String, Object> extensions = new LinkedHashMap<>();
    private DBPDatasourceExternalParameters externalParameters;
    private transient DBPProject project;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getExtension(String name) {
        // An unknown extension name gives null.
        return extensions.get(name);
    }

    @Override
    public DBPProject getProject() {
        return project;
    }

    public void setProject(DBPProject project) {
        this.project = project;
    }

    @Override
    public DBPConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    @Override
    public DBPDatasourceExternalParameters getExternalParametersConfig() {
        // Null when no external parameters provider is linked.
        return externalParameters;
    }

    public void setExternalParametersConfig(DBPDatasourceExternalParameters externalParameters) {
        this.externalParameters = externalParameters;
    }
}
