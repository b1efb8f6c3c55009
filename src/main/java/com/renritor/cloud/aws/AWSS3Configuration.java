/*
 * Bean holding an optional custom endpoint URI, null until set, and a force-path-style flag,
 * exposed as properties ordered endpoint first (10) and flag second (20).
 */
package com.renritor.cloud.aws;

import java.net.URI;

import org.jkiss.dbeaver.model.meta.Property;

public class AWSS3Configuration {
    private URI customEndpoint = null;
    private boolean forcePathStyle;

    public void setCustomEndpoint(URI endpoint) {
        this.customEndpoint = endpoint;
    }

    @Property(order = 10)
    public URI getCustomEndpoint() {
        return customEndpoint;
    }

    @Property(order = 20)
    public boolean isForcePathStyle() {
        return forcePathStyle;
    }

    public void setForcePathStyle(boolean forcePathStyle) {
        this.forcePathStyle = forcePathStyle;
    }
}
