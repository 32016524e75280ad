package com.calnemex.common.util.models;

/**
 * Shows a message to the user; the UI bundle registers the implementation as an OSGi service.
 */
public interface ICommonMessageService {

    /**
     * Look it up with ServiceUtils.getOSGiService, which gives null when no implementation is
     * registered.
     */
    void showErrorMessage(String message);

    void showInfoMessage(String message);

    void showWarningMessage(String message);
}
