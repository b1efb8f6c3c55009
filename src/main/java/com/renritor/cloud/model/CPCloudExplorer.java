/*
 * Contract for browsing a cloud's database instances, bound to one cloud: a service id and a
 * folder narrow each listing, and a zone plus an instance id select a single instance.
 */
package com.renritor.cloud.model;

import com.renritor.cloud.model.services.CPDatabaseFolder;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Lists the database instances that a cloud's services hold.
 */
public interface CPCloudExplorer<Z extends CPCloudZone> {

    CPCloud<Z, ?> getCloud();

    Object[] getDatabaseInstances(DBRProgressMonitor monitor, String serviceID, CPDatabaseFolder category) throws DBException;

    Object getDatabaseInstance(DBRProgressMonitor monitor, String serviceID, CPDatabaseFolder category, Z zone, String instanceId) throws DBException;
}
