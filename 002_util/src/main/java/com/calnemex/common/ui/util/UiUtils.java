package com.calnemex.common.ui.util;

import com.calnemex.common.util.ServiceUtils;
import com.calnemex.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Provides common utility methods for UI-related tasks.
 *
 */
@SuppressWarnings("restriction")
public class UiUtils {

    /**
     * Localized titles are read once when the class loads. Changing the locale later does not
     * change them.
     */
    private static final String INFORMATION = Messages.UiUtils_information;
    private static final String CONFIRMATION = Messages.UiUtils_confirmation;
    private static final String QUESTION = Messages.UiUtils_question;
    private static final String WARNING = Messages.UiUtils_warning;
    private static final String ERROR = Messages.UiUtils_error;

    /**
     * Opens an error dialog with a details button to display the Status's "children" which are often causing by the
     * top-level status. If there are no children, the details button is disabled.
     *
     * @param title
     *            the title, or {@code null} if the shell's title should be used
     * @param message
     *            the message
     * @param status
     *            the status
     * @return {@code true} if the dialog returned 0 (OK), otherwise {@code false}
     */
    public static boolean openDetailsDialog(String title, String message, IStatus status) {
        // Array holder so the syncExec lambda can set the result.
        int[] usersChoice = new int[1];
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        // A non-null window here means the call is usable directly. Otherwise the dialog is opened
        // on the UI thread via syncExec, which blocks until the user closes it.
        if (activeWorkbenchWindow != null) {
            usersChoice[0] = ErrorDialog.openError(activeWorkbenchWindow.getShell(), title, message,
                    status);
        } else {
            workbench.getDisplay()
                    .syncExec(() -> usersChoice[0] = ErrorDialog.openError(workbench.getActiveWorkbenchWindow().getShell(), title, message,
                            status));
        }

        // ErrorDialog returns 0 for OK. Any other code, including cancel or close, yields false.
        if (usersChoice[0] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Opens an information dialog with the default title.
     *
     * @param message
     *            the information message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openInformationDialog(String message) {
        return openDialog(MessageDialog.INFORMATION, INFORMATION, message);
    }

    /**
     * Opens an information dialog with a title.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param message
     *            the information message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openInformationDialog(String title, String message) {
        // An empty title counts like null and falls back to the default title.
        return openDialog(MessageDialog.INFORMATION, StringUtils.isNotEmpty(title) ? title : INFORMATION, message);
    }

    /**
     * Opens a confirmation dialog with the default title.
     *
     * @param message
     *            the confirmation message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openConfirmationDialog(String message) {
        return openDialog(MessageDialog.CONFIRM, CONFIRMATION, message);
    }

    /**
     * Opens a confirmation dialog with a title.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param message
     *            the confirmation message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openConfirmationDialog(String title, String message) {
        return openDialog(MessageDialog.CONFIRM, StringUtils.isNotEmpty(title) ? title : CONFIRMATION, message);
    }

    /**
     * Opens a question dialog with the default title.
     *
     * @param message
     *            the question message
     * @return {@code true} if the user presses the {@link IDialogConstants#YES_LABEL Yes} button or the
     *         {@link IDialogConstants#OK_LABEL OK} button, otherwise {@code false}
     */
    public static boolean openQuestionDialog(String message) {
        return openDialog(MessageDialog.QUESTION, QUESTION, message);
    }

    /**
     * Opens a question dialog with a title.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param message
     *            the question message
     * @return {@code true} if the user presses the {@link IDialogConstants#YES_LABEL Yes} button or the
     *         {@link IDialogConstants#OK_LABEL OK} button, otherwise {@code false}
     */
    public static boolean openQuestionDialog(String title, String message) {
        return openDialog(MessageDialog.QUESTION, StringUtils.isNotEmpty(title) ? title : QUESTION, message);
    }

    /**
     * Opens a question with a cancel button dialog with the default title.
     *
     * @param message
     *            the question message
     * @return {@code true} if the user presses the {@link IDialogConstants#YES_LABEL Yes} button or the
     *         {@link IDialogConstants#OK_LABEL OK} button, otherwise {@code false}
     */
    public static boolean openQuestionWithCancelDialog(String message) {
        return openDialog(MessageDialog.QUESTION_WITH_CANCEL, QUESTION, message);
    }

    /**
     * Opens a question with a cancel button dialog with a title.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param message
     *            the question message
     * @return {@code true} if the user presses the {@link IDialogConstants#YES_LABEL Yes} button or the
     *         {@link IDialogConstants#OK_LABEL OK} button, otherwise {@code false}
     */
    public static boolean openQuestionWithCancelDialog(String title, String message) {
        return openDialog(MessageDialog.QUESTION_WITH_CANCEL, StringUtils.isNotEmpty(title) ? title : QUESTION, message);
    }

    /**
     * Opens a warning dialog with the default title.
     *
     * @param message
     *            the warning message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openWarningDialog(String message) {
        return openDialog(MessageDialog.WARNING, WARNING, message);
    }

    /**
     * Opens a warning dialog with a title.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param message
     *            the warning message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openWarningDialog(String title, String message) {
        return openDialog(MessageDialog.WARNING, StringUtils.isNotEmpty(title) ? title : WARNING, message);
    }

    /**
     * Opens an error dialog with the default title.
     *
     * @param message
     *            the error message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openErrorDialog(String message) {
        return openDialog(MessageDialog.ERROR, ERROR, message);
    }

    /**
     * Opens an error dialog with a title.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param message
     *            the error message
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openErrorDialog(String title, String message) {
        return openDialog(MessageDialog.ERROR, StringUtils.isNotEmpty(title) ? title : ERROR, message);
    }

    /**
     * Opens an error dialog with the default title.
     *
     * @param throwable
     *            the throwable
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openErrorDialog(Throwable throwable) {
        // The message text comes from the throwable through StringUtils.extractMessage, not from
        // the caller.
        return openDialog(MessageDialog.ERROR, ERROR, StringUtils.extractMessage(throwable));
    }

    /**
     * Opens an error dialog with a title.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param throwable
     *            the throwable
     * @return {@code true} if the user presses the {@link IDialogConstants#OK_LABEL OK} button, otherwise
     *         {@code false}
     */
    public static boolean openErrorDialog(String title, Throwable throwable) {
        return openDialog(MessageDialog.ERROR, StringUtils.isNotEmpty(title) ? title : ERROR,
                StringUtils.extractMessage(throwable));
    }

    /**
     * Opens a default dialog with a title, image, message and buttons.
     *
     * @param title
     *            the title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openDefaultDialogWithButtons(String title, Image image, String message, String[] buttons) {
        // MessageDialog.NONE shows no type-specific icon unless `image` supplies one.
        return openDialogWithButtons(MessageDialog.NONE, title, image, message, buttons);
    }

    /**
     * Opens an information dialog with the default title, an image, message and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openInformationDialogWithButtons(Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.INFORMATION, INFORMATION, image, message, buttons);
    }

    /**
     * Opens an information dialog with a title, image, message and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openInformationDialogWithButtons(String title, Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.INFORMATION, StringUtils.isNotEmpty(title) ? title : INFORMATION,
                image, message, buttons);
    }

    /**
     * Opens a question dialog with the default title, an image, message and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openQuestionDialogWithButtons(Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.QUESTION, QUESTION, image, message, buttons);
    }

    /**
     * Opens a question dialog with a title, image, message and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openQuestionDialogWithButtons(String title, Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.QUESTION, StringUtils.isNotEmpty(title) ? title : QUESTION, image,
                message, buttons);
    }

    /**
     * Opens a warning dialog with the default title, an image, message and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openWarningDialogWithButtons(Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.WARNING, WARNING, image, message, buttons);
    }

    /**
     * Opens a warning dialog with a title, image, message and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openWarningDialogWithButtons(String title, Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.WARNING, StringUtils.isNotEmpty(title) ? title : WARNING, image,
                message, buttons);
    }

    /**
     * Opens an error dialog with the default title, an image, message and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorDialogWithButtons(Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.ERROR, ERROR, image, message, buttons);
    }

    /**
     * Opens an error dialog with a title, image, message and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorDialogWithButtons(String title, Image image, String message, String[] buttons) {
        return openDialogWithButtons(MessageDialog.ERROR, StringUtils.isNotEmpty(title) ? title : ERROR, image, message,
                buttons);
    }

    /**
     * Opens an error dialog with the default title, an image, throwable and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param throwable
     *            the throwable
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorDialogWithButtons(Image image, Throwable throwable, String[] buttons) {
        return openDialogWithButtons(MessageDialog.ERROR, ERROR, image, StringUtils.extractMessage(throwable), buttons);
    }

    /**
     * Opens an error dialog with a title, image, throwable and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param throwable
     *            the throwable
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorDialogWithButtons(String title, Image image, Throwable throwable, String[] buttons) {
        return openDialogWithButtons(MessageDialog.ERROR, StringUtils.isNotEmpty(title) ? title : ERROR, image,
                StringUtils.extractMessage(throwable), buttons);
    }

    /**
     * Opens a default toggle dialog with a title, image, toggle message, preference key and buttons.
     *
     * @param title
     *            the title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openDefaultToggleDialog(String title, Image image, String message, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.NONE, title, image, message, toggleMessage, preferenceKey, buttons);
    }

    /**
     * Opens an information toggle dialog with the default title, an image, toggle message, preference key and
     * buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openInformationToggleDialog(Image image, String message, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.INFORMATION, INFORMATION, image, message, toggleMessage, preferenceKey,
                buttons);
    }

    /**
     * Opens an information toggle dialog with a title, image, toggle message, preference key and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openInformationToggleDialog(String title, Image image, String message, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.INFORMATION, StringUtils.isNotEmpty(title) ? title : INFORMATION, image,
                message, toggleMessage, preferenceKey, buttons);
    }

    /**
     * Opens a question toggle dialog with the default title, an image, toggle message, preference key and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openQuestionToggleDialog(Image image, String message, String toggleMessage, String preferenceKey,
            String[] buttons) {
        return openToggleDialog(MessageDialog.QUESTION, QUESTION, image, message, toggleMessage, preferenceKey,
                buttons);
    }

    /**
     * Opens a question toggle dialog with a title, image, toggle message, preference key and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openQuestionToggleDialog(String title, Image image, String message, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.QUESTION, StringUtils.isNotEmpty(title) ? title : QUESTION, image, message,
                toggleMessage, preferenceKey, buttons);
    }

    /**
     * Opens a warning toggle dialog with the default title, an image, toggle message, preference key and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openWarningToggleDialog(Image image, String message, String toggleMessage, String preferenceKey,
            String[] buttons) {
        return openToggleDialog(MessageDialog.WARNING, WARNING, image, message, toggleMessage, preferenceKey, buttons);
    }

    /**
     * Opens a warning toggle dialog with a title, image, toggle message, preference key and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openWarningToggleDialog(String title, Image image, String message, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.WARNING, StringUtils.isNotEmpty(title) ? title : WARNING, image, message,
                toggleMessage, preferenceKey, buttons);
    }

    /**
     * Opens an error toggle dialog with the default title, an image, toggle message, preference key and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorToggleDialog(Image image, String message, String toggleMessage, String preferenceKey,
            String[] buttons) {
        return openToggleDialog(MessageDialog.ERROR, ERROR, image, message, toggleMessage, preferenceKey, buttons);
    }

    /**
     * Opens an error toggle dialog with a title, image, toggle message, preference key and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorToggleDialog(String title, Image image, String message, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.ERROR, StringUtils.isNotEmpty(title) ? title : ERROR, image, message,
                toggleMessage, preferenceKey, buttons);
    }

    /**
     * Opens an error toggle dialog with the default title, image, throwable, preference key and buttons.
     *
     * @param image
     *            the image, or {@code null} for the default image
     * @param throwable
     *            the throwable
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorToggleDialog(Image image, Throwable throwable, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.ERROR, ERROR, image, StringUtils.extractMessage(throwable), toggleMessage,
                preferenceKey, buttons);
    }

    /**
     * Opens an error toggle dialog with a title, image, throwable, preference key and buttons.
     *
     * @param title
     *            the title, or {@code null} for the default title
     * @param image
     *            the image, or {@code null} for the default image
     * @param throwable
     *            the throwable
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons
     * @return the index (0-based) of the button that was pressed, or {@link SWT#DEFAULT} if the dialog was canceled
     * @see IDialogConstants
     */
    public static int openErrorToggleDialog(String title, Image image, Throwable throwable, String toggleMessage,
            String preferenceKey, String[] buttons) {
        return openToggleDialog(MessageDialog.ERROR, StringUtils.isNotEmpty(title) ? title : ERROR, image,
                StringUtils.extractMessage(throwable), toggleMessage, preferenceKey, buttons);
    }

    /**
     * Centers a window's location relative to the active window.
     *
     * @param shell
     *            the shell to center the location
     * @return the shell
     */
    public static Shell centerWindowLocation(Shell shell) {
        // The argument is checked before any workbench access, so a null shell fails with a clear
        // message.
        if (shell == null) {
            throw new IllegalArgumentException("The shell is null."); //$NON-NLS-1$
        }

        // Relies on an active workbench window existing. getActiveShell dereferences it without a
        // null check.
        Rectangle activeWindowBounds = getActiveShell().getBounds();
        Point shellSize = shell.getSize();

        // Centers over the active window's bounds, not the monitor. Example: active window x=100,
        // width 1000, and shell width 400 give 500 - 200 + 100 = 400. Integer division drops odd
        // pixels.
        int x = (activeWindowBounds.width / 2) - (shellSize.x / 2) + activeWindowBounds.x;
        int y = (activeWindowBounds.height / 2) - (shellSize.y / 2) + activeWindowBounds.y;

        shell.setLocation(x, y);

        return shell;
    }

    /**
     * Sets the window's size with a maximum limit of the monitor's limits for width and height, expressed as
     * percentages.
     *
     * @param shell
     *            the shell to set the size
     * @param width
     *            the width
     * @param height
     *            the height
     * @param maxWidthPercentage
     *            the maximum width percentage limit of the monitor's width
     * @param maxHeightPercentage
     *            the maximum height percentage limit of the monitor's height
     * @return the shell
     */
    public static Shell setWindowSize(Shell shell, int width, int height, double maxWidthPercentage,
            double maxHeightPercentage) {
        if (shell == null) {
            throw new IllegalArgumentException("The shell is null."); //$NON-NLS-1$
        }

        // Fractions above 1 are capped to 1, as in restrictWindowSize.
        double maxWidthPercent = maxWidthPercentage <= 1 ? maxWidthPercentage : 1;
        double maxHeightPercent = maxHeightPercentage <= 1 ? maxHeightPercentage : 1;

        int finalWidth = width;
        int finalHeight = height;

        // Uses the monitor the shell is currently on, so the result depends on where the shell
        // sits when called.
        Rectangle monitorSize = shell.getMonitor().getBounds();

        // Compares the requested size as a fraction of the monitor. Example: width 2000 on a 1920
        // monitor is 1.04. Against a limit of 0.8 it becomes (int)(1920*0.8) = 1536. A width
        // within the limit is used as given.
        double widthMonitorPercent = width / (double) monitorSize.width;
        if (widthMonitorPercent > maxWidthPercent) {
            finalWidth = (int) (monitorSize.width * maxWidthPercent);
        }

        double heightMonitorPercent = height / (double) monitorSize.height;
        if (heightMonitorPercent > maxHeightPercent) {
            finalHeight = (int) (monitorSize.height * maxHeightPercent);
        }

        shell.setSize(finalWidth, finalHeight);

        return shell;
    }

    /**
     * Sets the window's width and height as percentages of the monitor's width and height.
     *
     * @param shell
     *            the shell to set the size
     * @param widthPercentage
     *            the width percentage
     * @param heightPercentage
     *            the height percentage
     * @return the shell
     */
    public static Shell setWindowSize(Shell shell, double widthPercentage, double heightPercentage) {
        if (shell == null) {
            throw new IllegalArgumentException("The shell is null."); //$NON-NLS-1$
        }

        // Fractions are capped at 1. Example: 0.75 x 0.5 on a 1920x1080 monitor gives 1440x540,
        // truncated toward zero.
        double widthPercent = widthPercentage <= 1 ? widthPercentage : 1;
        double heightPercent = heightPercentage <= 1 ? heightPercentage : 1;

        Rectangle monitorSize = shell.getMonitor().getBounds();

        shell.setSize((int) (monitorSize.width * widthPercent), (int) (monitorSize.height * heightPercent));

        return shell;
    }

    /**
     * Restricts the window's size relative to the monitor's maximum sizes specified by the percentages.
     *
     * @param shell
     *            the shell to restrict
     * @param maxWidthPercentage
     *            the maximum percentage of the monitor's width that the window cannot exceed
     * @param maxHeightPercentage
     *            the maximum percentage of the monitor's height that the window cannot exceed
     * @return the shell
     */
    public static Shell restrictWindowSize(Shell shell, double maxWidthPercentage, double maxHeightPercentage) {
        if (shell == null) {
            throw new IllegalArgumentException("The shell is null."); //$NON-NLS-1$
        }

        // Percentages are fractions, where 1 means 100%. Values above 1 are capped at 1, so the
        // window cannot exceed the monitor. Values at or below 1 pass through unchanged, including
        // zero or negative ones.
        double maxWidthPercent = maxWidthPercentage <= 1 ? maxWidthPercentage : 1;
        double maxHeightPercent = maxHeightPercentage <= 1 ? maxHeightPercentage : 1;

        Rectangle monitorSize = shell.getMonitor().getBounds();
        int maxWidth = (int) (monitorSize.width * maxWidthPercent);
        int maxHeight = (int) (monitorSize.height * maxHeightPercent);

        Point shellSize = shell.getSize();

        // Zero is a sentinel for "within limit, keep current". It is safe because a dimension that
        // exceeds a limit is always greater than zero. Example: monitor 1920x1080, limits 0.5/0.5,
        // shell 1200x400 gives 960x400.
        int newWidth = shellSize.x > maxWidth ? maxWidth : 0;
        int newHeight = shellSize.y > maxHeight ? maxHeight : 0;

        // The shell is resized only when at least one dimension exceeds its limit. An already
        // fitting shell gets no setSize call.
        if (newWidth != 0 || newHeight != 0) {
            shell.setSize(newWidth != 0 ? newWidth : shellSize.x, newHeight != 0 ? newHeight : shellSize.y);
        }

        return shell;
    }

    /**
     * Sets the composite's enablement and the enablement of its children. This method can be used to "gray out" the
     * composite when all of its children are also "gray out".
     *
     * @param composite
     *            the composite
     * @param enable
     *            {@code true} to enable the widgets, otherwise {@code false} to disable the widgets
     * @return the composite
     */
    public static Composite setCompositeEnablement(Composite composite, boolean enable) {
        if (composite == null) {
            throw new IllegalArgumentException("The composite is null."); //$NON-NLS-1$
        }

        // Runs on the UI thread and blocks the caller until done. The recursive calls are already
        // on the UI thread, so their syncExec runs inline without deadlock.
        Display.getDefault().syncExec(() -> {
            composite.setEnabled(enable);

            for (Control control : composite.getChildren()) {
                // Each direct child is enabled or disabled explicitly as well as the parent. The
                // recursion then repeats this for nested composites down the whole tree.
                control.setEnabled(enable);

                if (control instanceof Composite) {
                    setCompositeEnablement((Composite) control, enable);
                }
            }
        });

        return composite;
    }

    /**
     * Sets the composite's context ID.
     *
     * @param composite
     *            the composite
     * @param contextId
     *            the context ID
     * @return the composite
     */
    public static Composite setHelp(Composite composite, String contextId) {
        if (composite == null) {
            throw new IllegalArgumentException("The composite is null."); //$NON-NLS-1$
        }

        // Rejects both null and empty context ids before reaching the help system.
        if (StringUtils.isEmpty(contextId)) {
            throw new IllegalArgumentException("The context ID is null or empty."); //$NON-NLS-1$
        }

        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, contextId);

        return composite;
    }

    /**
     * Gets the active page. This method does not need to be called in the UI thread.
     *
     * @return the active page
     */
    public static IWorkbenchPage getActivePage() {
        // Inherits getActiveWorkbenchWindow's possible null. With no active window this call fails
        // with a NullPointerException.
        return getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * Gets the active shell. This method does not need to be called in the UI thread.
     *
     * @return the active shell
     */
    public static Shell getActiveShell() {
        return getActiveWorkbenchWindow().getShell();
    }

    /**
     * Gets the active workbench window. This method does not need to be called in the UI thread.
     *
     * @return the active workbench window
     */
    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        // One-element array so the lambda, which can capture only effectively final locals, can
        // write the result back.
        IWorkbenchWindow[] activeWorkbenchWindows = new IWorkbenchWindow[1];
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        // The workbench returns null for the active window when asked off the UI thread. The
        // fallback asks again on the UI thread via a blocking syncExec. The result can still be
        // null if no window is active.
        if (activeWorkbenchWindow != null) {
            activeWorkbenchWindows[0] = activeWorkbenchWindow;
        } else {
            workbench.getDisplay().syncExec(
                    () -> activeWorkbenchWindows[0] = workbench.getActiveWorkbenchWindow());
        }

        return activeWorkbenchWindows[0];
    }

    /**
     * Gets the part service from the application's context.
     * <p>
     * If a call to {@link EPartService#getActivePart()} throws an {@link IllegalStateException}, the first window's
     * context is re-attached to the application's context and the part service is fetched again.
     * </p>
     *
     * @return the part service
     * @throws IllegalStateException
     *             if the fetched part service still cannot be used
     */
    public static EPartService getPartService() throws IllegalStateException {
        // Resolves the e4 workbench through the OSGi service registry on behalf of this class,
        // then works from its application model.
        MApplication application = ServiceUtils
                .getOSGiService(UiUtils.class, org.eclipse.e4.ui.workbench.IWorkbench.class).getApplication();
        IEclipseContext context = application.getContext();
        EPartService partService = context.get(EPartService.class);
        try {
            // Called only as a probe. The result is discarded, and the call is here to trigger the
            // IllegalStateException when the service is not usable.
            partService.getActivePart();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Recovery assumes the application's first child exists and is an MTrimmedWindow. With
            // no children this throws IndexOutOfBoundsException, and with another window type it
            // throws ClassCastException.
            MTrimmedWindow window = (MTrimmedWindow) application.getChildren().get(0);
            IEclipseContext windowContext = window.getContext();
            // Order matters. The application context is activated first, then the window context
            // is parented under it, then its branch is activated. Only after that is the part
            // service looked up again from the application context.
            context.activate();
            windowContext.setParent(context);
            windowContext.activateBranch();
            partService = context.get(EPartService.class);
            // Second probe. If it also throws IllegalStateException, the exception propagates to
            // the caller as the documented failure.
            partService.getActivePart();
        }

        return partService;
    }

    /**
     * Gets a list of editor descriptors registered for a file. If the default text editor
     * ("org.eclipse.ui.DefaultTextEditor") is not among them, the descriptor resolved for a placeholder file name is
     * appended to the list.
     *
     * @param relativeFileName
     *            the file name relative to the workspace
     * @param editable
     *            passed on to {@link IDE#getEditorDescriptor(String, boolean, boolean)} when resolving the appended
     *            descriptor
     * @throws Exception
     *             occurred
     * @return the list of editor descriptors
     */
    public static List<IEditorDescriptor> getEditorDescriptors(String relativeFileName, boolean editable)
            throws Exception {
        // Copied into an ArrayList so the extra descriptor can be appended. The registry returns
        // an array.
        List<IEditorDescriptor> editorDescriptors = new ArrayList<>();
        for (IEditorDescriptor editorDescriptor : PlatformUI.getWorkbench().getEditorRegistry()
                .getEditors(relativeFileName)) {
            editorDescriptors.add(editorDescriptor);
        }

        // Scans for the default text editor id. The extra descriptor is appended only when that id
        // is absent, so the list never gets it twice through this path.
        boolean isTextEditorIncluded = false;
        for (IEditorDescriptor editorDescriptor : editorDescriptors) {
            if (editorDescriptor.getId().equals("org.eclipse.ui.DefaultTextEditor")) {
                isTextEditorIncluded = true;
                break;
            }
        }

        if(!isTextEditorIncluded) {
            // Resolves a descriptor for a fixed placeholder file name rather than the real one, so
            // the appended entry does not depend on the caller's file type. Its `editable` flag is
            // still the caller's.
            editorDescriptors.add(getEditorDescriptor("sdsds.sdsds", editable));
        }
        return editorDescriptors;
    }

    /**
     * Gets an editor descriptor for a file via {@link IDE#getEditorDescriptor(String, boolean, boolean)}, inferring
     * the content type.
     *
     * @param relativeFileName
     *            the file name relative to the workspace
     * @param editable
     *            passed on as the last argument of {@link IDE#getEditorDescriptor(String, boolean, boolean)}
     * @return the editor descriptor
     * @throws Exception
     *             occurred
     */
    public static IEditorDescriptor getEditorDescriptor(String relativeFileName, boolean editable) throws Exception {
        // The middle `true` asks IDE to infer the content type from the file name.
        return IDE.getEditorDescriptor(relativeFileName, true, editable);
    }

    /**
     * Adds "select on focus" behaviour to the supplied text widget: its contents are selected when it gains focus
     * and deselected when it loses focus.
     *
     * @param text
     *            the text widget to add the "select on focus" listener
     * @return the text widget
     */
    public static Text addSelectOnFocusToText(Text text) {
        if (text == null) {
            throw new IllegalArgumentException("The text widget is null."); //$NON-NLS-1$
        }

        // Stateful anonymous listener. It must not be shared between widgets, because the flags
        // track one widget's focus history.
        Listener listener = new Listener() {

            private boolean fHasFocus;
            private boolean fHadFocusOnMousedown;

            public void handleEvent(Event event) {
                switch (event.type) {
                case SWT.MouseDown:
                    //store whether text widget had focus
                    fHadFocusOnMousedown = fHasFocus;
                    break;
                case SWT.MouseUp:
                    Text textWidget = (Text) event.widget;
                    //text widget did not have focus before mouse down and widget got focus from a click on it
                    if (textWidget.getSelectionCount() == 0
                            //we got focus before (we're called again), but not from the mouse event
                            && !fHadFocusOnMousedown) {
                        ((Text) event.widget).selectAll();
                    }
                    break;
                case SWT.FocusIn:
                    textWidget = ((Text) event.widget);
                    textWidget.selectAll();
                    // The flag is set asynchronously, after the current event burst. A click that
                    // gives focus produces FocusIn, then MouseDown. MouseDown must still see the
                    // flag as false, so MouseUp re-applies the select-all that the click itself
                    // may have collapsed.
                    textWidget.getDisplay().asyncExec(() -> fHasFocus = true);
                    break;
                case SWT.FocusOut:
                    // Reset synchronously so the next FocusIn/MouseDown cycle starts from "not
                    // focused". Clearing the selection keeps a selection from lingering in an
                    // unfocused field.
                    fHasFocus = false;
                    ((Text) event.widget).clearSelection();
                    break;
                }
            }
        };

        // All four event types go to the same listener instance, so its two flags are shared state
        // for this one widget. Each call adds a new listener with its own flags.
        text.addListener(SWT.FocusIn, listener);
        text.addListener(SWT.FocusOut, listener);
        text.addListener(SWT.MouseDown, listener);
        text.addListener(SWT.MouseUp, listener);

        return text;
    }

    /**
     * Opens a dialog with given parameters.
     *
     * @param type
     *            the type
     * @param title
     *            the title
     * @param message
     *            the message
     * @return the result of the dialogbox
     */
    private static boolean openDialog(int type, String title, String message) {
        boolean[] usersChoice = new boolean[1];
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        if (activeWorkbenchWindow != null) {
            // MessageDialog.open returns true for OK or Yes, and false for No, Cancel or closing
            // the window. SWT.NONE adds no extra style bits.
            usersChoice[0] = MessageDialog.open(type, activeWorkbenchWindow.getShell(), title, message, SWT.NONE);
        } else {
            workbench.getDisplay().syncExec(() -> usersChoice[0] = MessageDialog.open(type,
                    workbench.getActiveWorkbenchWindow().getShell(), title, message, SWT.NONE));
        }

        return usersChoice[0];
    }

    /**
     * Opens a dialog with given parameters.
     *
     * @param type
     *            the type
     * @param title
     *            the title
     * @param image
     *            the image to be shown
     * @param message
     *            the message
     * @param buttons
     *            the buttons for dialogbox. Must be following the IDialogConstants!
     * @return the result of dialogbox. Returns index (0-based) of the button pressed.
     */
    private static int openDialogWithButtons(int type, String title, Image image, String message, String[] buttons) {
        int[] returnCode = new int[1];
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        if (activeWorkbenchWindow != null) {
            // The final 0 makes the first button the default. The returned value is the pressed
            // button's index in `buttons`.
            returnCode[0] = new MessageDialog(activeWorkbenchWindow.getShell(), title, image, message, type, buttons,
                    0).open();
        } else {
            workbench.getDisplay()
                    .syncExec(() -> returnCode[0] = new MessageDialog(workbench.getActiveWorkbenchWindow().getShell(),
                            title, image, message, type, buttons, 0).open());
        }

        return returnCode[0];
    }

    /**
     * Opens a dialog with given parameters.
     *
     * @param type
     *            the type
     * @param title
     *            the title
     * @param image
     *            the image to be shown
     * @param message
     *            the message
     * @param toggleMessage
     *            the toggle message
     * @param preferenceKey
     *            the preference key to set the toggle status
     * @param buttons
     *            the buttons for dialogbox. Use the labels from IDialogConstants.
     * @return the result of dialogbox. Returns index (0-based) of the button pressed.
     */
    private static int openToggleDialog(int type, String title, Image image, String message, String toggleMessage,
            String preferenceKey, String[] buttons) {
        int[] returnCode = new int[1];
        // The workbench preference store holds the toggle keys, so keys share the workbench's
        // namespace.
        IPreferenceStore preferenceStore = PlatformUI.getPreferenceStore();
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        if (activeWorkbenchWindow != null) {
            MessageDialogWithToggle toggleDialog = new MessageDialogWithToggle(activeWorkbenchWindow.getShell(), title,
                    image, message, type, buttons, 0, toggleMessage, true);
            // The toggle starts from the stored boolean, which is false if the key was never set.
            toggleDialog.setToggleState(preferenceStore.getBoolean(preferenceKey));
            returnCode[0] = toggleDialog.open();
            // The toggle state is written back after open returns, whichever button was pressed,
            // including cancel.
            preferenceStore.setValue(preferenceKey, toggleDialog.getToggleState());
        } else {
            // Same sequence as above, run on the UI thread. Load, open and save stay in one
            // blocking block so the saved state matches the dialog just closed.
            workbench.getDisplay().syncExec(() -> {
                MessageDialogWithToggle toggleDialog = new MessageDialogWithToggle(
                        workbench.getActiveWorkbenchWindow().getShell(), title, image, message, type, buttons,
                        0, toggleMessage, true);
                toggleDialog.setToggleState(preferenceStore.getBoolean(preferenceKey));
                returnCode[0] = toggleDialog.open();
                preferenceStore.setValue(preferenceKey, toggleDialog.getToggleState());
            });
        }

        return returnCode[0];
    }

    /**
     * Constructor.
     */
    private UiUtils() {
        // Hide constructor
    }
}
