/*
 * Runs the deploy command on a host whose cloud entry has no default regions and one
 * auto-registration account, and compares the whole printed report. It expects the instance's
 * account to be appended to the accounts and its region, eu-west-1, to become the only default
 * region. It also expects the deployment to be refused because no product code is set.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployJobTest {

    @TempDir
    Path workspace;

    @Test
    void deployReadsInstanceMetadataAndRefusesWithoutAProductCode() throws Exception {
        JsonArray accounts = new JsonArray();
        accounts.add("111111111111");
        // Only the first cloud entry is edited, and the host settings are left unchanged.
        TestHost host = TestHost.open(workspace, cloud -> {
            cloud.remove("defaultRegions");
            cloud.add("autoRegistrationAccounts", accounts);
        }, settings -> { });
        assertEquals("""
            auto-registration accounts=[111111111111, 210987654321] default regions=[eu-west-1]
            type=aws deployment=i-0test region=eu-west-1 host=i-0test account=210987654321
            app info=EC2 i-0test
            tech support=marketplace=aws&agreementId={userIdentityValue}&accountId=210987654321&instanceId=i-0test&region=eu-west-1
            refused: Cannot find AWS Marketplace product code.
            auto-licensed=false
            """, host.run("deploy"));
    }
}
