package com.renritor.cloud.registry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.cloud.model.CPCloudConfiguration;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Reads a provider's cloud configurations from the workspace's cloud configuration file and keeps their
 * secure properties in the host's secret controller. The file holds {"clouds": [{"type": ID, ...}]}; each
 * entry of this provider's type fills the configuration class's fields by name.
 */
public abstract class BaseCloudConfigurationProvider<C extends CPCloudConfiguration> {

    public static final String CONFIGURATION_FILE = "cloud-config.json";

    protected abstract String getCloudTypeId();

    public abstract Class<C> getCloudConfigurationClass();

    public List<C> loadConfigurations() throws DBException {
        Path file = DBWorkbench.getPlatform().getWorkspace().getFolder().resolve(CONFIGURATION_FILE);
        List<C> configurations = new ArrayList<>();
        // A missing file means no configurations rather than an error.
        if (!Files.exists(file)) {
            return configurations;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A file without a "clouds" array fails here with a runtime error, which is reported
            // below as a DBException.
            for (JsonElement element : root.getAsJsonArray("clouds")) {
                JsonElement type = element.getAsJsonObject().get("type");
                // Entries without a type are skipped. The type matches without regard to case.
                if (type != null && getCloudTypeId().equalsIgnoreCase(type.getAsString())) {
                    // Fields are filled by name from the whole entry. Names the class does not
                    // declare, "type" among them, are ignored.
                    C configuration = new Gson().fromJson(element, getCloudConfigurationClass());
                    loadConfiguration(configuration);
                    configurations.add(configuration);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new DBException("Error reading cloud configuration " + file, e);
        }
        return configurations;
    }

    /**
     * Fills the configuration's secure properties from the secret controller; true when they were read.
     */
    public boolean loadConfiguration(C cfg) throws DBException {
        return loadSecureProperties(cfg);
    }

    /**
     * Keeps the configuration's secure properties in the secret controller; true when they were saved.
     */
    public boolean saveConfiguration(C cfg) throws DBException {
        return saveSecureProperties(cfg);
    }

    /**
     * The base configuration has no secure properties of its own.
     */
    protected boolean loadSecureProperties(C cfg) throws DBException {
        return false;
    }

    protected boolean saveSecureProperties(C cfg) throws DBException {
        return false;
    }

    protected DBSSecretController getSecretController() {
        return DBWorkbench.getPlatform().getSecretController();
    }

    protected String getSecretId(C cfg, String key) {
        // Example: type "aws", id "main" and key "secretKey" give "cloud/aws/main/secretKey".
        return "cloud/" + getCloudTypeId() + "/" + cfg.getId() + "/" + key;
    }
}
