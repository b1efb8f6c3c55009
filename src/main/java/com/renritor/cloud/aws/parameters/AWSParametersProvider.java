/*
 * Reads a data source's external parameters from an AWS secret and returns them as a string map.
 * readParameters takes the data source's external-parameters settings and the AWS provider
 * configuration. It finds the configured AWS cloud and gets the workspace session for that cloud.
 * It then hands off to readSecretFromAWS, which builds credentials from the session's IAM
 * credentials and reads the secret by region and secret name. A missing settings object yields
 * null, while a missing cloud, a missing session or a non-AWS session raises DBException.
 */
package com.renritor.cloud.aws.parameters;

import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.model.CPCloud;
import com.renritor.cloud.model.CPCloudSession;
import com.renritor.cloud.model.CPCloudUtils;
import com.renritor.cloud.registry.CloudProviderDescriptor;
import com.renritor.model.datasource.DataSourceDescriptorPRO;
import com.renritor.model.datasource.parameters.DBPAbstractParametersProvider;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.aws.AWSIAMUtils;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class AWSParametersProvider extends DBPAbstractParametersProvider<AWSParametersProviderConfiguration> {
    private static final Log log = Log.getLog(AWSParametersProvider.class);
    public static final String AWS_PARAMETERS_PROVIDER_ID = "aws-parameters-provider";

    @Nullable
    public Map<String, String> readParameters(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DataSourceDescriptorPRO dataSourceDescriptor
    ) throws DBException {
        // With no external-parameters settings the method returns null rather than failing, so
        // callers must handle a null map.
        DBPDatasourceExternalParameters datasourceParametersConfig = dataSourceDescriptor.getExternalParametersConfig();
        if (datasourceParametersConfig == null) {
            return null;
        }

        // The AWS-specific settings (region, cloud id) come from the generic data source settings,
        // typed as AWSParametersProviderConfiguration.
        AWSParametersProviderConfiguration awsParametersConfig = getConfiguration(datasourceParametersConfig, AWSParametersProviderConfiguration.class);

        CloudProviderDescriptor awsCloudProvider = AWSCloudUtils.getAwsCloudProvider();
        // getCloudId may fill in the single AWS cloud's id when none is set, so this lookup can
        // succeed without an explicit cloud choice.
        CPCloud<?, ? extends CPCloudSession<?>> awsCloud = CPCloudUtils.findCloudInProvider(
            awsCloudProvider, awsParametersConfig.getCloudId());

        if (awsCloud == null) {
            throw new DBException("Aws cloud " + awsParametersConfig.getCloudId() + " not found");
        }

        SMSessionContext authContext = dataSourceDescriptor
            .getProject()
            .getWorkspace()
            .getAuthContext();

        // The session is looked up in the workspace's auth context for this cloud; a null result
        // becomes an error rather than being passed on.
        SMSession awsSession = authContext.getSpaceSession(monitor, awsCloud, true);

        if (awsSession == null) {
            throw new DBException("AWS session not found");
        }

        // Only an AWSCloudSession exposes the IAM credentials needed to read the secret, so any
        // other session type is rejected.
        if (awsSession instanceof AWSCloudSession cloudSession) {
            return readSecretFromAWS(
                monitor,
                cloudSession,
                datasourceParametersConfig,
                awsParametersConfig
            );
        } else {
            throw new DBException("External parameters not found");
        }
    }

    @Override
    public AWSParametersProviderConfiguration createDefaultConfiguration() {
        // The default has an empty config id and no region, so getRegion returns an empty string
        // until a region is set.
        return new AWSParametersProviderConfiguration("");
    }

    @NotNull
    private Map<String, String> readSecretFromAWS(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AWSCloudSession cloudSession,
        @NotNull DBPDatasourceExternalParameters datasourceParametersConfig,
        @NotNull AWSParametersProviderConfiguration awsParametersConfig
    ) throws DBException {
        try {
            // Every exception here, including a DBException from credential lookup, is wrapped in
            // a new DBException whose message carries the cause's text.
            AwsCredentialsProvider awsCredentialsProvider = cloudSession
                .getIamCredentials()
                .getAuthCredentialsProvider(monitor);

            // The region comes from the provider configuration, while the secret name comes from
            // the data source's own external-parameters settings.
            return AWSIAMUtils.readSecretValue(
                awsParametersConfig.getRegion(),
                datasourceParametersConfig.getSecretName(),
                awsCredentialsProvider
            );

        } catch (Exception e) {
            throw new DBException("Error reading AWS secret: " + e.getMessage(), e);
        }
    }
}
