/*
 * Implements ICommonMessageService by wrapping a message in an Eclipse Status of error, info or
 * warning severity. Each Status is tagged with this bundle's symbolic name and handed to the
 * StatusManager with SHOW, so the workbench displays it.
 */
package com.calnemex.common.ui.util;

import com.calnemex.common.util.StringUtils;
import com.calnemex.common.util.models.ICommonMessageService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;

public class CommonMessageServiceImpl implements ICommonMessageService {

    @Override
    public void showErrorMessage(String message) {
        // Messages that StringUtils.isEmpty reports as empty are ignored, and nothing is shown for
        // them.
        if (!StringUtils.isEmpty(message)) {
            // Needs the bundle started, since the plug-in id comes from the context that Activator
            // stores.
            Status myStatus = new Status(IStatus.ERROR, Activator.getContext().getBundle().getSymbolicName(), message);
            StatusManager.getManager().handle(myStatus, StatusManager.SHOW);
        }
    }

    @Override
    public void showInfoMessage(String message) {
        if (!StringUtils.isEmpty(message)) {
            Status myStatus = new Status(IStatus.INFO, Activator.getContext().getBundle().getSymbolicName(), message);
            StatusManager.getManager().handle(myStatus, StatusManager.SHOW);
        }
    }

    @Override
    public void showWarningMessage(String message) {
        if (!StringUtils.isEmpty(message)) {
            Status myStatus = new Status(IStatus.WARNING, Activator.getContext().getBundle().getSymbolicName(), message);
            StatusManager.getManager().handle(myStatus, StatusManager.SHOW);
        }
    }
}
