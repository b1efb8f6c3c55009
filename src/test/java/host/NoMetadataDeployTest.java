/*
 * With unitTestMode set, deploy reads no instance metadata. Every metadata-derived field therefore
 * prints null, and the deployment is refused even though a product code is configured.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoMetadataDeployTest {

    @TempDir
    Path workspace;

    @Test
    void unitTestModeReadsNoMetadataSoTheDeploymentIsRefused() throws Exception {
        // Removing defaultRegions here leaves only us-east-1 as the default region, as the
        // expected first line shows.
        TestHost host = TestHost.open(workspace, cloud -> cloud.remove("defaultRegions"),
            settings -> settings.addProperty("unitTestMode", true));
        TestHost.standIn.setMarketplaceProductCodes("renritor-team");
        assertEquals("""
            auto-registration accounts=null default regions=[us-east-1]
            type=aws deployment=null region=null host=null account=null
            app info=null
            tech support=null
            refused: EC2 instance metadata not available. This product can be started only from AWS Marketplace EC2.
            auto-licensed=false
            """, host.run("deploy"));
    }
}
