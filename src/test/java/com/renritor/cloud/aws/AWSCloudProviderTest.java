package com.renritor.cloud.aws;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.cloud.model.CPCloudConfiguration;
import com.renritor.cloud.registry.CloudProviderRegistry;

import org.junit.jupiter.api.Test;

class AWSCloudProviderTest {

    @Test
    void registeredProviderMakesCloudsOnlyFromAwsConfigurations() {
        var provider = CloudProviderRegistry.getInstance().getCloudProvider("aws").getInstance();
        assertInstanceOf(AWSCloudProvider.class, provider);

        AWSCloudConfiguration configuration = new AWSCloudConfiguration();
        configuration.setId("main");
        AWSCloud cloud = (AWSCloud) provider.createCloudFromConfiguration(configuration);
        assertEquals("main", cloud.getCloudId());
        assertSame(configuration, cloud.getCloudConfiguration());
        assertSame(provider, cloud.getCloudProvider());

        assertNull(provider.createCloudFromConfiguration(new CPCloudConfiguration()));
    }
}
