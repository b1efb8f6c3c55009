package com.renritor.cloud.model;

import com.renritor.cloud.impl.AbstractCloudProvider;

import org.jkiss.dbeaver.model.auth.SMAuthSpace;

/**
 * One cloud account set up from a configuration; users sign in to it as to an auth space.
 */
public interface CPCloud<Z extends CPCloudZone, S extends CPCloudSession<Z>> extends SMAuthSpace {

    /**
     * CPCloudUtils.findCloudInProvider matches this id exactly and with case. A cloud whose id is
     * null is never found by id.
     */
    String getCloudId();

    CPCloudConfiguration getCloudConfiguration();

    AbstractCloudProvider<?> getCloudProvider();
}
