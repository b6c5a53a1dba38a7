/*
 * Drives login for a frame whose fields are provided by a subclass through the abstract getters
 * and setters. loadDefaultSettings fills those fields from applet parameters, the shared
 * Manager.NetLertProperties and the Manager overrides, then shows the frame. connect() checks the
 * server, writes the chosen server, resource, credentials and SSL flag back into the properties,
 * and saves them. It then calls connect(Properties), which configures SSL, logs in through
 * Manager, turns each exception into a bundle message and a numeric code, and on success schedules
 * the main views on the event thread. For SSL logins, the nested SecureListener asks the user to
 * trust the server's certificate chain through showCertificate.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.TimeoutException;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class DefaultLoginDialog extends AutoOrientationJFrame {
    protected static boolean _exit_on_close = false;

    /**
     * Passed to iIMPropsUtil.saveNetLertProperties together with the auto-login flag when
     * connect() stores the settings.
     */
    public static boolean _encode_password = true;

    public static boolean _ssl_connection = false;

    /**
     * Starts at 0. Each failure branch of connect(Properties) stores its code here before
     * returning the message, and getAuthError reads it.
     */
    private int authError = 0;

    /**
     * Fill the dialog with the stored login settings and show it
     */
    public void loadDefaultSettings() {
        // A fallback that getStoredUserName receives when running outside an applet path where no
        // uid parameter is supplied.
        String uid = "unknown";
        String pass = "";

        // In an applet, the user id comes from the "-uid" parameter. The server comes from the
        // "server" parameter or, when that is empty, from the host of the applet's code base.
        if (Manager._is_applet) {
            uid = Manager.getParameter("-uid", "");
            String server = Manager.getParameter("server", "");

            if (server.equals("")) {
                URL u = Manager._applet.getCodeBase();
                if (u != null) {
                    server = u.getHost();
                    System.out.println("APPLET SERVER IS: " + server);
                }
            }

            Manager.NetLertProperties.put("net.nms", server);

        } else {
            uid = PlatformUtil.getUserName();
        }

        Manager.Out(Manager.NetLertProperties);

        // An id already set on Manager takes precedence over the stored user name.
        if (Manager._uid != null) {
            setUID(Manager._uid);
        } else {
            setUID(iIMPropsUtil.getStoredUserName(Manager.NetLertProperties, uid));
        }

        // Manager._server is inserted at index 0, so it heads the array given to setServers. For
        // example, stored [b, c] with _server a gives [a, b, c]. Resources are handled the same
        // way below.
        Vector v = iIMPropsUtil.getServerListFromProperty(Manager.NetLertProperties);
        if (Manager._server != null) v.insertElementAt(Manager._server, 0);
        String[] tmp = new String[v.size()];
        v.copyInto(tmp);

        setServers(tmp);

        Vector rsr = iIMPropsUtil.getResourceListFromProperty(Manager.NetLertProperties);
        if (Manager._resource != null) rsr.insertElementAt(Manager._resource, 0);
        String[] tmpR = new String[rsr.size()];
        rsr.copyInto(tmpR);
        setResources(tmpR);

        // SSL is offered only where PlatformUtil.isJava2 reports true, and auto-login only when
        // Manager._disable_auto_logon is false.
        setAllowSSL(PlatformUtil.isJava2());
        setAllowAutoLogin(!Manager._disable_auto_logon);
        setVisible(true);

        // This runs after the frame is shown. In a portal environment outside an applet, it turns
        // SSL and auto-login back off.
        if (!Manager._is_applet && Manager._is_portal_env) {
            setAllowSSL(false);
            setAllowAutoLogin(false);
        }
    }

    public abstract String getResource();

    public abstract String[] getResources();

    public abstract String getServer();

    public abstract String[] getServers();

    public abstract String getUID();

    public abstract String getPassword();

    public abstract int getPriority();

    public abstract boolean getUseSSL();

    public abstract void setServers(String[] s);

    public abstract void setResources(String[] s);

    public abstract void setUID(String s);

    public abstract boolean getAutoLogin();

    public abstract void setAllowAutoLogin(boolean b);

    public abstract void setAllowSSL(boolean b);

    public abstract void setUseSSL(boolean b);

    /**
     * Store the entered settings and connect
     * 
     * @return null on success, otherwise the error message
     */
    protected String connect() {
        Manager.Out("   DEBUG: connect()");
        // Lets verify that the user has supplied a server ID, it is a mandatory
        // field
        if (getServer() == null || getServer().equals("")) {
		    String msg = "Invalid Server Address";
		    
            return msg;
        }

        // Index 0 always holds the chosen server. The others keep their list position plus one and
        // skip any entry equal to it. For list [a, b, c] with b chosen, the result is net.nms0=b,
        // net.nms1=a, net.nms3=c. net.nms2 is not written in that call, so any earlier value there
        // stays.
        String[] list = getServers();
        Manager.NetLertProperties.put("net.nms" + Integer.toString(0), getServer());
        for (int n = 0; n < list.length; n++) {
            if (!getServer().equals(list[n])) Manager.NetLertProperties.put("net.nms" + Integer.toString(n + 1),
                    list[n]);
        }

        // Resources are numbered under net.resource with the same index-0-first scheme as servers.
        list = getResources();
        Manager.NetLertProperties.put("net.resource" + Integer.toString(0), getResource());
        for (int n = 0; n < list.length; n++) {
            if (!getResource().equals(list[n])) Manager.NetLertProperties.put("net.resource"
                    + Integer.toString(n + 1), list[n]);
        }
        // The unnumbered keys hold the current choice. net.nms is also what the applet path set in
        // loadDefaultSettings.
        Manager.NetLertProperties.put("net.nms", getServer());
        Manager.NetLertProperties.put("net.resource", getResource());

        // The user name is trimmed before storing. The password is stored as a new String built
        // from getPassword().
        iIMPropsUtil.setStoredUsername(Manager.NetLertProperties, getUID().trim());
        iIMPropsUtil.setStoredPassword(Manager.NetLertProperties, new String(getPassword()));
        Manager.setSessionPriority(getPriority());
        // Stored as "true" or "false". connect(Properties) reads this key back to decide on SSL.
        Manager.NetLertProperties.put("net.use.ssl", String.valueOf(getUseSSL()));
        // The settings are saved before the login attempt, so they persist even when the
        // connection fails.
        iIMPropsUtil.saveNetLertProperties(Manager.NetLertProperties, Manager._propFileName,
                getAutoLogin(), _encode_password);
        Manager._auto_logon = getAutoLogin();

        return connect(Manager.NetLertProperties);
    }

    /**
     * Connect using the supplied properties
     * 
     * @param Properties
     *            p
     * @return String error message
     */
    public String connect(Properties p) {
        // The finally block restores the default cursor on every exit, including each early return
        // from a catch.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Manager.Out("   DEBUG: START CONNECT() ", true);

        try {
            // A null argument becomes an empty Properties object. Either way the shared
            // Manager.NetLertProperties is replaced by it.
            if (p == null) p = new Properties();
            Manager.NetLertProperties = p;
            String ssl = Manager.NetLertProperties.getProperty("net.use.ssl");
            // The comparison ignores case, so "TRUE" enables SSL. A missing key or any other value
            // disables it.
            if ("true".equalsIgnoreCase(ssl)) {
                Manager._use_ssl = true;
            } else {
                Manager._use_ssl = false;
            }

            Manager.initManager();
            // A certificate listener is supplied only for SSL. It routes certificate checks to
            // showCertificate with this frame as the dialog parent.
            CollaborationSessionListener l = Manager._use_ssl ? new SecureListener(this) : null;
            Manager.login(l);
        } catch (UnknownHostException uhe) {
            Manager.Out("connect uhe: " + uhe);
            authError = 1;
            return defaultLoginDialogBundle.getString("DefaultLoginDialog_unknown_host_exception");
        } catch (AuthenticationException ae) {
            Manager.Out("connect ae: " + ae);
            authError = 2;
            return defaultLoginDialogBundle.getString("DefaultLoginDialog_return_auth_exception");
        } catch (TimeoutException te) {
            Manager.Out("timeout: " + te.getMessage());
            authError = 3;
            return defaultLoginDialogBundle.getString("DefaultLoginDialog_return_timeout_exception");
        } catch (CollaborationException ce) {
            ce.printStackTrace();
            Manager.Out("error: " + ce.getMessage());
            // Protocol errors share code 3 with timeouts, so getAuthError cannot tell the two
            // apart.
            authError = 3;
            return defaultLoginDialogBundle.getString("DefaultLoginDialog_return_protocol_exception");
        } catch (IOException ioe) {
            Manager.Out("connect ioe: " + ioe);
            authError = 4;
            return defaultLoginDialogBundle.getString("DefaultLoginDialog_return_connect_exception");
        } catch (Exception e) {
            e.printStackTrace();
            Manager.Out("connect e: " + e);
            authError = 5;
            return defaultLoginDialogBundle.getString("DefaultLoginDialog_return_unknown_exception");
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        // From here the login is treated as successful. A failure while loading the main views is
        // only logged, and the method still returns null.
        if (Manager._session != null) Manager.Out("ICAPI Login was successful \n");
        try {
            loadNetLert(Manager.flavor);
        } catch (Exception e) {
            Manager.Out("Failed to load the NetLert Views " + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a code for the latest authentication error
     * <p>
     * 1 - Unknown Host Exception; 2 - Authentication Error; 3 - Timeout or
     * Protocol Exception; 4 - IOException; 5 - Unknow Exception or 0 - success
     * </p>
     * 
     * @return int
     */
    public int getAuthError() {
        return authError;
    }

    /**
     * Load the main views on the event dispatch thread
     */
    protected void loadNetLert(final int flavor) {
        // Queues the view loading on the event dispatch thread and returns at once, so
        // connect(Properties) does not wait for the views to be built.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                iIM.loadNetLert(flavor);
            }
        });

    }

    public void addNotify() {
        Manager.Out("DEBUG: DefaulLoginDialog.addNotify()");
        // The native peer must exist before Orientation.apply runs, so the superclass call comes
        // first.
        super.addNotify();
        Orientation.apply(this);
    }

    /**
     * This and the next two overrides only log a trace line and then delegate unchanged to the
     * superclass.
     */
    public void setVisible(boolean b) {
        Manager.Out("DEBUG: DefaulLoginDialog.setVisible()");
        super.setVisible(b);
    }

    public void validate() {
        Manager.Out("DEBUG: DefaulLoginDialog.validate()");
        super.validate();
    }

    protected void validateTree() {
        Manager.Out("DEBUG: DefaulLoginDialog.validateTree()");
        super.validateTree();
    }

    /**
     * Show the certificate chain and ask the user whether to trust it
     * 
     * @param chain
     * @param parent
     * @return boolean
     */
    public static boolean showCertificate(final X509Certificate[] chain, final Component parent) {
        final LinkedList trustedCerts = new LinkedList();
        final com.meltatra.im.client.util.SafeResourceBundle defaultLoginDialogBundle = new com.meltatra.im.client.util.SafeResourceBundle(
                "com.meltatra.im.client.swing.login.login");

        boolean trust = false;
        BigInteger sn = null;

        // The first certificate's serial number is the key checked against trustedCerts and added
        // after a trusting answer. An empty chain leaves it null, and nothing is added.
        if (chain.length > 0) {
            sn = chain[0].getSerialNumber();
            if (trustedCerts.contains(sn)) return true;
        }

        try {
            StringBuffer chainS = new StringBuffer();
            // The prompt is built as the alert header, then for each certificate its issuer DN,
            // subject DN and validity, each followed by a dashed separator, and finally the trust
            // question. The bundle strings supply the wording around the __MACRO__, __BEGIN__ and
            // __END__ placeholders.
            chainS.append(defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_ssl_certificate_alert"));
            chainS.append(StringUtility.lineSeparator);
            chainS.append("-------------" + StringUtility.lineSeparator);
            // A SimpleDateFormat with no pattern uses the default pattern and symbols of the
            // default locale for the validity dates.
            DateFormat dfmt = new SimpleDateFormat();
            for (int i = 0; i < chain.length; ++i) {
                chainS
                        .append(StringUtility
                                .substitute(defaultLoginDialogBundle
                                        .getString("DefaultLoginDialog_ssl_issuer_dn"), "__MACRO__", chain[i]
                                        .getIssuerDN().toString()));
                chainS.append(StringUtility.lineSeparator);
                chainS.append(StringUtility
                        .substitute(defaultLoginDialogBundle.getString("DefaultLoginDialog_ssl_subject_dn"),
                                "__MACRO__", chain[i].getSubjectDN().toString()));
                chainS.append(StringUtility.lineSeparator);
                String validity = defaultLoginDialogBundle.getString("DefaultLoginDialog_ssl_validity");
                validity = StringUtility.substitute(validity, "__BEGIN__", dfmt.format(chain[i]
                        .getNotBefore()));
                validity = StringUtility.substitute(validity, "__END__", dfmt
                        .format(chain[i].getNotAfter()));
                chainS.append(validity + StringUtility.lineSeparator);
                chainS.append("-------------" + StringUtility.lineSeparator);
            }
            chainS
                    .append(defaultLoginDialogBundle
                            .getString("DefaultLoginDialog_ssl_do_you_trust"));

            int choice = JOptionPane.NO_OPTION;
            // With OK_CANCEL_OPTION, OK returns OK_OPTION, which has the same value as YES_OPTION
            // (0). OK therefore counts as trust, while Cancel or closing the dialog gives false.
            choice = JOptionPane.showConfirmDialog(parent, chainS.toString(),
                    defaultLoginDialogBundle.getString("SSL_Status"), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.ERROR_MESSAGE);

            trust = (choice == JOptionPane.YES_OPTION);
            if (trust && sn != null) trustedCerts.add(sn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trust;
    }

    /**
     * Resource Bundle Manager
     */
    static SafeResourceBundle defaultLoginDialogBundle =
            new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    /**
     * Listener for secure connection
     */
    static class SecureListener implements SecureSessionListener {
        /**
         * The component the certificate prompt is centred over. connect(Properties) passes the
         * login frame.
         */
        private Component _parent;

        SecureListener(final Component parent) {
            _parent = parent;
        }

        /**
         * The boolean answer from showCertificate is returned to the session as the trust decision
         * for this chain.
         */
        public boolean onX509Certificate(final X509Certificate[] chain) {
            return showCertificate(chain, _parent);
        }

        public void onError(com.sun.im.service.CollaborationException ce) {
        }
    }

}
