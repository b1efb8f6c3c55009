/*
 * Checks how AWS Marketplace product codes select the active product. It tests this once through
 * the deploy command and once directly on AWSMarketplaceMetadata with chosen product identifiers.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.renritor.cloud.aws.AWSMarketplaceMetadata;
import com.renritor.model.deploy.MarketplaceProductDescriptor;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketplaceRulesTest {

    @TempDir
    Path workspace;

    /**
     * Builds descriptors in the given order and validates them. validateMarketplaceProduct throws
     * DBException when no identifier matches the configured codes.
     */
    private static AWSMarketplaceMetadata validated(String... productIdentifiers) throws DBException {
        var metadata = new AWSMarketplaceMetadata(Stream.of(productIdentifiers).map(MarketplaceProductDescriptor::new).toList());
        metadata.validateMarketplaceProduct();
        return metadata;
    }

    @Test
    void productCodesSelectTheLastMatchingProduct() throws Exception {
        JsonArray accounts = new JsonArray();
        accounts.add("210987654321");
        TestHost host = TestHost.open(workspace, cloud -> cloud.add("autoRegistrationAccounts", accounts), settings -> { });
        // Set after the host opens but before deploy runs, because the codes are read when deploy
        // queries the instance.
        TestHost.standIn.setMarketplaceProductCodes("code-renritor-team-1", "code-renritor-enterprise-2");

        String output = host.run("deploy");
        assertTrue(output.startsWith("auto-registration accounts=[210987654321] default regions=[us-east-1, eu-west-1]\n"), output);
        // Both codes match a product, and the later one, renritor-enterprise, is the one reported.
        assertTrue(output.endsWith("marketplace product=renritor-enterprise\nauto-licensed=true\n"), output);

        // The same codes remain configured, and here only renritor-team matches.
        assertEquals("renritor-team", validated("renritor-team", "other").getActiveProduct().getProductIdentifier());
        // The message joins the configured codes and the required identifiers with commas, in
        // their given order.
        assertEquals("AWS Marketplace product code 'code-renritor-team-1,code-renritor-enterprise-2' doesn't match " +
            "required product code 'other,renritor-pro'",
            assertThrows(DBException.class, () -> validated("other", "renritor-pro")).getMessage());
    }
}
