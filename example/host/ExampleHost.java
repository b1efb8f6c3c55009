// Example host: does the host's part for this plug-in (workspace, user session, settings) and runs its jobs.
package host;

import com.google.gson.Gson;
import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.model.datasource.DataSourceDescriptorPRO;
import com.renritor.model.deploy.ApplicationDeploymentDescriptor;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.impl.LocalSessionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretControllerAuthorized;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;
import org.jkiss.dbeaver.registry.PluginRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * The host of the example: reads a workspace folder (cloud-config.json, the plug-in's cloud configuration
 * file, and host.json, the host's settings, user, data sources and deployment), signs the user in and
 * installs the AWS auth models.
 */
public class ExampleHost {

    /**
     * The auth models of the AWS auth plug-in that the plug-in's instances name.
     */
    private static final List<String> AWS_AUTH_MODELS = List.of(
        "iam", "redshift_iam", "iam_simple", "iam_athena", "iam_keyspaces", "iam_neptune", "iam_timestream", "iam_dsql");

    /**
     * The shape of host.json, which Gson fills by field name; a field missing from the file keeps
     * its Java default, false for the flags and null for the rest.
     */
    static class Settings {
        boolean multiuser;
        boolean unitTestMode;
        String secretController;
        User user;
        Map<String, Object> projectProperties;
        List<DataSourceDescriptorPRO> dataSources;
        ApplicationDeploymentDescriptor deployment;
    }

    static class User {
        String id;
        String domain;
        Map<String, Map<String, Object>> credentials;
        Map<String, Object> attributes;
    }

    /**
     * Shared by every call that HostExample makes through host.monitor, so no job reports progress
     * anywhere.
     */
    final DBRProgressMonitor monitor = new VoidProgressMonitor();
    final Settings settings;
    /**
     * The one session context of the host: the constructor signs the user in here, secret
     * controllers are authorized against it, and HostExample asks it for cloud sessions.
     */
    final LocalSessionContext context = new LocalSessionContext();

    /**
     * The order of steps matters: settings are parsed first because every later step reads them,
     * and the user is signed in before createSecretController runs, so the controller is
     * authorized for a signed-in user. A host.json without user or dataSources fails with a
     * NullPointerException at the sign-in or at the data source loop.
     */
    public ExampleHost(Path workspaceFolder) throws IOException, DBException {
        try (Reader reader = Files.newBufferedReader(workspaceFolder.resolve("host.json"))) {
            settings = new Gson().fromJson(reader, Settings.class);
        }
        DBPPlatform platform = DBWorkbench.getPlatform();
        platform.setUnitTestMode(settings.unitTestMode);
        platform.getApplication().setMultiuser(settings.multiuser);
        DBPWorkspace workspace = new DBPWorkspace(workspaceFolder, context);
        platform.setWorkspace(workspace);
        context.signIn(settings.user.id, settings.user.domain, settings.user.credentials, settings.user.attributes);

        // Every data source of host.json gets the same project, built from projectProperties.
        DBPProject project = new DBPProject(workspace, settings.projectProperties);
        for (DataSourceDescriptorPRO dataSource : settings.dataSources) {
            dataSource.setProject(project);
        }
        // The empty braces make an anonymous subclass, one new instance for each of the eight
        // names.
        for (String authModel : AWS_AUTH_MODELS) {
            DataSourceProviderRegistry.getInstance().registerAuthModel(authModel, new AuthModelAWSAbstract() {
            });
        }
        // A missing secretController field is not "local" either, so it also goes through
        // createSecretController.
        if (!"local".equals(settings.secretController)) {
            platform.setSecretController(createSecretController(settings.secretController));
        }
    }

    /**
     * The secret controller that a plug-in declares under the id, authorized for the host's user.
     */
    DBSSecretController createSecretController(String id) throws DBException {
        // The extension id is the prefix plus the id, e.g. "aws" gives "secretController.aws", the
        // one HostExample.secrets asks for.
        DBSSecretController controller = PluginRegistry.createExtension("secretController." + id, DBSSecretController.class);
        // Null means no plug-in declares that id; from the constructor this exception stops the
        // host before it is usable.
        if (controller == null) {
            throw new DBException("No secret controller '" + id + "'");
        }
        // Only controllers that implement the authorized interface see the context, which fills
        // both parameters.
        if (controller instanceof DBSSecretControllerAuthorized authorized) {
            authorized.authorize(context, context);
        }
        return controller;
    }

    /**
     * The first of the clouds that AWSCloudUtils returns, in its order; with none the error names
     * the workspace folder.
     */
    AWSCloud getCloud() throws DBException {
        List<AWSCloud> clouds = AWSCloudUtils.getAllClouds();
        if (clouds.isEmpty()) {
            throw new DBException("No AWS cloud in " + DBWorkbench.getPlatform().getWorkspace().getFolder());
        }
        return clouds.getFirst();
    }

    /**
     * A linear search over host.json's data sources; with duplicate ids the first one wins.
     */
    DataSourceDescriptorPRO getDataSource(String id) throws DBException {
        return settings.dataSources.stream().filter(ds -> ds.getId().equals(id)).findFirst()
            .orElseThrow(() -> new DBException("No data source '" + id + "'"));
    }
}
