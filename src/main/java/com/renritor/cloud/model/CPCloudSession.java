package com.renritor.cloud.model;

import org.jkiss.dbeaver.model.auth.SMSession;

/**
 * A user's session in a cloud.
 */
public interface CPCloudSession<Z extends CPCloudZone> extends SMSession {

    /**
     * The cloud this session belongs to, typed by the same zone.
     */
    CPCloud<Z, ?> getCloud();
}
