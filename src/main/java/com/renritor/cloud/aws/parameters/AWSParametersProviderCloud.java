/*
 * Supplies a data source's connection parameters by reading an AWS secret. readParameters takes
 * the data source's external parameters config and views it as the AWS configuration type. It
 * finds the AWS cloud by that configuration's cloud id and gets a session for that cloud from the
 * workspace auth context. It then reads the named secret in the configured region with the
 * session's IAM credentials, returning it as a key/value map. A missing cloud, a missing or
 * non-AWS session, and any read error all surface as DBException.
 */
package com.renritor.cloud.aws.parameters;

import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.model.CPCloudUtils;
import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPAbstractParametersProvider;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.aws.AWSIAMUtils;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class AWSParametersProviderCloud extends DBPAbstractParametersProvider<AWSCloudParametersProviderConfiguration> {

    private static final Log log = Log.getLog(AWSParametersProviderCloud.class);

    /**
     * The configuration class passes this id to its base, tying saved configurations to this
     * provider.
     */
    public static final String AWS_PARAMETERS_PROVIDER_ID = "aws-parameters-provider";

    public Map<String, String> readParameters(DBRProgressMonitor monitor, DBPDataSourceContainerPro dataSourceDescriptor)
        throws DBException {
        var datasourceParametersConfig = dataSourceDescriptor.getExternalParametersConfig();
        if (datasourceParametersConfig == null) {
            // No external parameters config means there is nothing to read; this is not treated as
            // an error.
            return null;
        }

        var awsParametersConfig = getConfiguration(
            datasourceParametersConfig,
            AWSCloudParametersProviderConfiguration.class
        );

        var awsCloudProvider = AWSCloudUtils.getAwsCloudProvider();
        // getCloudId may pick the single configured AWS cloud when none was chosen.
        var awsCloud = CPCloudUtils.findCloudInProvider(awsCloudProvider, awsParametersConfig.getCloudId());
        
        if (awsCloud == null) {
            throw new DBException("Aws cloud " + awsParametersConfig.getCloudId() + " not found");
        }

        var authContext = dataSourceDescriptor.getProject().getWorkspace().getAuthContext();
        var awsSession = authContext.getSpaceSession(monitor, awsCloud, true);

        if (awsSession == null) {
            throw new DBException("AWS session not found");
        }
        
        // Only an AWS session carries the IAM credentials needed below; any other session type
        // falls through to the final exception.
        if (awsSession instanceof AWSCloudSession cloudSession) {
            return readSecretFromAWS(
                monitor,
                cloudSession,
                datasourceParametersConfig,
                awsParametersConfig
            );
        }

        throw new DBException("External parameters not found");
    }

    @Override
    public AWSCloudParametersProviderConfiguration createDefaultConfiguration() {
        // Starts with an empty config id; the cloud id then defaults on first read of getCloudId.
        return new AWSCloudParametersProviderConfiguration("");
    }

    private Map<String, String> readSecretFromAWS(
        DBRProgressMonitor monitor,
        AWSCloudSession cloudSession,
        DBPDatasourceExternalParameters datasourceParametersConfig,
        AWSCloudParametersProviderConfiguration awsParametersConfig
    ) throws DBException {
        try {
            // Credentials are resolved inside the try, so a credential failure is wrapped the same
            // way as a failed secret read.
            AwsCredentialsProvider awsCredentialsProvider = cloudSession.getIamCredentials().getAuthCredentialsProvider(monitor);

            return AWSIAMUtils.readSecretValue(
                awsParametersConfig.getRegion(),
                datasourceParametersConfig.getSecretName(),
                awsCredentialsProvider
            );
        } catch (Exception e) {
            // The cause's message is copied into the new message and the cause is kept for its
            // stack trace.
            throw new DBException("Error reading AWS secret: " + e.getMessage(), e);
        }
    }
}
