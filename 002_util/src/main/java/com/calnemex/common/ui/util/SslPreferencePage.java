/*
 * Preference page that shows the hosts trusted through CertificateUtils and lets the user stage
 * changes to them. Add reads a certificate file and lists each host name it contains, Remove drops
 * the selected host, and View shows the details of its certificate. Added hosts are kept in two
 * maps keyed by host name, while a removal exists only as the host's absence from the list widget.
 * Nothing reaches CertificateUtils until performOk, which first removes loaded hosts that are
 * missing from the list and then adds each staged file. createContents must run before performOk,
 * because it loads the trusted-host map that performOk walks.
 */
package com.calnemex.common.ui.util;

import com.myjavatools.lib.Strings;
import com.calnemex.common.ssl.CertificateUtils;
import com.calnemex.common.util.StringUtils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SslPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Shown in the View dialog in place of an IP address when the certificate's subject
     * alternative name yields none.
     */
    private static final String SINGE_QUOTE_EMPTY_STRING = "''";
    /**
     * Both loaded and newly staged hosts appear here, and performOk treats a loaded host missing
     * from this list as removed.
     */
    private List hostsList;

    /**
     * These copies are taken when this class initializes, which first runs the Messages static
     * initializer.
     */
    private static final String REMOVE_CERTIFICATE = Messages.SPP_0;
    private static final String VIEW_CERTIFICATE = Messages.SPP_1;
    private static final String ADD_CERTIFICATE = Messages.SPP_2;
    /**
     * Snapshot of the trusted hosts taken by loadCertificateHosts; it stays null until
     * createContents has run.
     */
    private Map<String, X509Certificate> trustedHostsWithCertificates;
    /**
     * Staged additions: a certificate naming two hosts gives two entries with the same File, so
     * performOk hands that file to CertificateUtils once per host.
     */
    private Map<String, File> newTrustedHostsFile = new HashMap<String, File>();
    private Map<String, X509Certificate> newTrustedHostsCert = new HashMap<String, X509Certificate>();
    /**
     * Remembered so the next file dialog opens in the same folder; it is reset to null when the
     * chosen path does not exist.
     */
    protected File lastCertFile;

    public SslPreferencePage() {
        // Needs the plug-in started, since Activator.getDefault returns null otherwise.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription(Messages.SPP_3);
    }

    /**
     * @wbp.parser.entryPoint
     */
    @Override
    protected Control createContents(Composite parent) {

        Composite field = new Composite(parent, SWT.NONE);
        GridData fgd = new GridData(GridData.FILL_BOTH);
        fgd.horizontalSpan = 3;
        field.setLayoutData(fgd);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        field.setLayout(gl);
        
        Label label = new Label(field, SWT.LEFT);
        label.setText(Messages.SPP_4);

        // Fills the second cell of the first row, so the list and the button column start together
        // on the next row.
        @SuppressWarnings("unused")
        Label dummy = new Label(field, SWT.LEFT);

        hostsList = new List(field, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        hostsList.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite column = new Composite(field, SWT.NONE);
        GridData gd_column = new GridData(SWT.FILL, SWT.FILL,
                true, true);
        // The button column fills the height but takes no extra width, leaving that width to the
        // list.
        gd_column.grabExcessHorizontalSpace = false;
        column.setLayoutData(gd_column);
        GridLayout gl_column = new GridLayout();
        gl_column.marginHeight = 0;
        column.setLayout(gl_column);

        Button add = new Button(column, SWT.PUSH);
        add.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        add.setText(Messages.SPP_Add);
        add.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {

                FileDialog fileSelectDialog = new FileDialog(getShell());
                // The last folder is reused only while that file still exists.
                if ((lastCertFile != null) && lastCertFile.exists()) {
                    fileSelectDialog.setFilterPath(lastCertFile.getParentFile().getAbsolutePath());
                }
                fileSelectDialog.setFilterExtensions(CertificateUtils.X509CERT_WILDCARD_EXTENSIONS);
                String file = fileSelectDialog.open();
                if (file != null) {
                    lastCertFile = new File(file.trim());
                    if (lastCertFile.exists()) {

                        String certFileName = lastCertFile.getAbsolutePath();
                        try {
                            X509Certificate x509Cert = CertificateUtils
                                    .createX509CertificateFromFile(lastCertFile);
                            // A certificate that names no hosts is reported with SPP_22 as the
                            // reason, and nothing is staged from it.
                            String[] hostNames = CertificateUtils.getCertificateHostNames(x509Cert);
                            if (hostNames.length == 0) {
                                MessageDialog.openWarning(new Shell(),
                                        Messages.SPP_Add,
                                        String.format(Messages.SPP_6 + Messages.SPP_7, certFileName,
                                                Messages.SPP_22));
                            } else {
                                for (String hostName : hostNames) {
                                    // Names already listed, whether loaded or staged, are skipped,
                                    // so a new certificate for a host that is already trusted is
                                    // ignored.
                                    if (!hostsListContains(hostName)) {
                                        hostsList.add(hostName);
                                        newTrustedHostsFile.put(hostName, lastCertFile);
                                        newTrustedHostsCert.put(hostName, x509Cert);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure while reading the file or its host names is shown with its
                            // message, and nothing is staged from that file.
                            MessageDialog.openWarning(new Shell(),
                                    Messages.SPP_Add,
                                    String.format(Messages.SPP_6 + Messages.SPP_7, certFileName,
                                            StringUtils.extractMessage(e)));
                        }

                    } else {
                        // A path that does not exist is dropped without any message.
                        lastCertFile = null;
                    }
                }
            }
        });

        Button remove = new Button(column, SWT.PUSH);
        remove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        remove.setText(REMOVE_CERTIFICATE);
        remove.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // The list allows only a single selection; -1 means nothing is selected, and the
                // click then does nothing.
                int s = hostsList.getSelectionIndex();
                if (s >= 0) {
                    String host = hostsList.getItem(s);
                    hostsList.remove(s);
                    // Removing a staged host unstages it, while removing a loaded host changes
                    // only the list, which performOk then acts on.
                    newTrustedHostsFile.remove(host);
                    newTrustedHostsCert.remove(host);
                }
            }
        });

        Button view = new Button(column, SWT.PUSH);
        view.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        view.setText(VIEW_CERTIFICATE);
        view.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                int s = hostsList.getSelectionIndex();
                if (s >= 0) {
                    String host = hostsList.getItem(s);
                    // Staged certificates are looked up first, then the loaded ones.
                    X509Certificate x509Cert = newTrustedHostsCert.get(host);
                    if (x509Cert == null) {
                        x509Cert = trustedHostsWithCertificates.get(host);
                    }
                    if (x509Cert != null) {
                        String ipAddress = CertificateUtils.getIpAddressFromSubjectAltName(x509Cert);
                        // The nine arguments fill the placeholders of SPP_8 through SPP_16 in
                        // order, so adding or moving a placeholder in those messages means
                        // reordering these arguments.
                        MessageDialog.openInformation(new Shell(),
                                VIEW_CERTIFICATE,
                                String.format(
                                        Messages.SPP_8 + Messages.SPP_9
                                                + Messages.SPP_10 + Messages.SPP_11
                                                + Messages.SPP_12 + Messages.SPP_13
                                                + Messages.SPP_14 + Messages.SPP_15
                                                + Messages.SPP_16,
                                        Strings.join(",", CertificateUtils.getCertificateHostNames(x509Cert)),
                                        CertificateUtils.getCertificateIssuerDN(x509Cert),
                                        CertificateUtils.getFirstCommonNameFromSubject(x509Cert),
                                        CertificateUtils.getCertificateExpirationDate(
                                                x509Cert).toString(),
                                        CertificateUtils.isSelfSigned(x509Cert),
                                        CertificateUtils.getCertificateSignatureAlgorithmName(x509Cert),
                                        CertificateUtils.getCertificatePublicKeyLength(x509Cert),
                                        Strings.join(",", CertificateUtils.getDnsNamesFromSubjectAltName(x509Cert)),
                                        ipAddress != null ? ipAddress : SINGE_QUOTE_EMPTY_STRING
                                ));
                    }
                }
            }
        });
        

        Label spacer = new Label(column, SWT.LEFT);
        // Takes the leftover height so the buttons stay at the top of the column.
        spacer.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        // Runs after the list is created because it adds the loaded hosts to it.
        loadCertificateHosts();

        return field;
    }

    /**
     * Linear, case-sensitive scan of the list items, used both to block duplicate adds and to
     * detect removals.
     */
    private boolean hostsListContains(String hostName) {
        for (String host : hostsList.getItems()) {
            if (host.equals(hostName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @wbp.parser.entryPoint
     */
    private void loadCertificateHosts() {
        // Replaces the snapshot, and hosts are listed in the map's iteration order.
        trustedHostsWithCertificates = CertificateUtils.getTrustedHostsWithCertificates();
        for (String host : trustedHostsWithCertificates.keySet()) {
            hostsList.add(host);
        }
    }

    /**
     * @wbp.parser.entryPoint
     */
    @Override
    public void init(IWorkbench workbench) {
        // Called from init, before the controls are built, so the page has no Restore Defaults or
        // Apply button and changes take effect only on OK.
        noDefaultAndApplyButton();
    }

    @Override
    public boolean performOk() {
        
        // First pass: each loaded host no longer listed is removed, and a failure shows the host
        // and getRemainCertificatesPath without stopping the loop.
        for(String host : trustedHostsWithCertificates.keySet()) {
            if(!hostsListContains(host)) {
                if(!CertificateUtils.removeTrustedHost(host, true)) {
                    MessageDialog.openWarning(new Shell(),
                            REMOVE_CERTIFICATE,
                            String.format(Messages.SPP_17 + Messages.SPP_18,
                                    host,
                                    CertificateUtils.getRemainCertificatesPath()));
                }
            }
        }
        
        // Second pass: each staged file is added, and a failure is reported for that host while
        // the loop goes on.
        for (String host : newTrustedHostsFile.keySet()) {
            try {
                CertificateUtils.addCertificateTrustedHostFromFile(newTrustedHostsFile.get(host));
            } catch (Exception e) {
                MessageDialog.openWarning(new Shell(),
                        ADD_CERTIFICATE,
                        String.format(Messages.SPP_19 + Messages.SPP_20 + Messages.SPP_21,
                                newTrustedHostsFile.get(host).getAbsolutePath(),
                                CertificateUtils.getRemainCertificatesPath(),
                                StringUtils.extractMessage(e)));
            }
        }
        // Returns true even after warnings, so the page always accepts OK.
        return true;
    }

}
