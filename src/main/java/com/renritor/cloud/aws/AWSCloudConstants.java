package com.renritor.cloud.aws;

import org.jkiss.api.CompositeObjectId;

public class AWSCloudConstants {

    /**
     * The driver of AWSCloudService.UNKNOWN; no host installs it.
     */
    public static final CompositeObjectId UNKNOWN_DRIVER = new CompositeObjectId("unknown", "unknown");

    /**
     * The STS region used when the configuration names none.
     */
    public static final String BASE_DEFAULT_REGION_ID = "us-east-1";
}
