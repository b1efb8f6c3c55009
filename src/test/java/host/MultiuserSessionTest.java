/*
 * Checks where a cloud configured for session credentials gets its IAM credentials. In single-user
 * mode exploring fails with "No AWS credentials". After switching the platform to multiuser, a new
 * session carries temporary credentials with a session token. A separate cloud built from inline
 * JSON with static keys gets those keys back unchanged.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudSession;
import com.renritor.cloud.aws.AWSCloudUtils;

import java.nio.file.Path;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiuserSessionTest {

    @TempDir
    Path workspace;

    @Test
    void sessionCredentialsComeFromTheUsersMainSessionOnlyInMultiuserMode() throws Exception {
        JsonObject sessionCredentials = new JsonObject();
        sessionCredentials.addProperty("sessionCredentials", true);
        TestHost host = TestHost.open(workspace, cloud -> cloud.add("defaultCredentials", sessionCredentials),
            settings -> settings.addProperty("multiuser", false));
        AWSCloud cloud = host.host.getCloud();

        // The text is checked through HostExample.describe rather than getMessage, because the
        // expected words may sit in a nested cause.
        DBException noCredentials = assertThrows(DBException.class, () -> host.run("explore", "athena"));
        assertTrue(HostExample.describe(noCredentials).contains("No AWS credentials"), HostExample.describe(noCredentials));
        ((AWSCloudSession) host.host.context.getSpaceSession(host.host.monitor, cloud, false)).close();

        // This changes the platform-wide application flag. The failed session was closed first, so
        // the next request builds a fresh session under multiuser mode.
        DBWorkbench.getPlatform().getApplication().setMultiuser(true);
        AWSCloudSession session = (AWSCloudSession) host.host.context.getSpaceSession(host.host.monitor, cloud, true);
        assertEquals("ASIASTANDINROLE0001", session.getIamCredentials().getAwsAccessKey());
        assertEquals("example-token", session.getIamCredentials().getAwsSessionToken());

        // This cloud comes from the provider rather than from the workspace file.
        AWSCloud staticKeys = (AWSCloud) AWSCloudUtils.getAwsCloudProvider().getInstance().createCloudFromConfiguration(new Gson().fromJson(
            "{\"id\": \"static\", \"defaultCredentials\": {\"awsAccessKey\": \"AKIASTANDINEXAMPLE1\", \"awsSecretKey\": \"k\"}}",
            AWSCloudConfiguration.class));
        AWSCloudSession staticSession = (AWSCloudSession) host.host.context.getSpaceSession(host.host.monitor, staticKeys, true);
        assertEquals("AKIASTANDINEXAMPLE1", staticSession.getIamCredentials().getAwsAccessKey());
    }
}
