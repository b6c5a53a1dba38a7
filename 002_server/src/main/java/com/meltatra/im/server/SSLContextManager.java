/*
 * Builds TLS material for server-to-server links from one of two sources: a JKS keystore named by
 * iim_server.sslkeystore or, when that is unset, the JSS databases in the security config
 * directory. Both sources read their password through getKeyStorePassword. getInstance returns a
 * context with key managers on the keystore path, while on the JSS path it returns a TLS context
 * it never initializes and sets the shared useJSS flag. getSSLServerSocket initializes JSS and
 * opens a JSS server socket that presents the certificate nickname initJSS reads from
 * configuration.
 */
package com.meltatra.im.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.mozilla.jss.CertDatabaseException;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.KeyDatabaseException;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.ssl.SSLServerSocket;
import org.mozilla.jss.ssl.SSLSocket;

/**
 * For returning out a SSLContext that holds valid credientials to be used for
 * establishing an outbound s2s connection. Also provides a method to get a
 * SSLServerSocket.
 */
public class SSLContextManager {
	public static final String SERVER_SECCONFIGDIR = "iim_server.secconfigdir";
	public static final String SECCONFIGDIR = "iim.secconfigdir";
	public static final String SERVER_KEYDBPREFIX = "iim_server.keydbprefix";
	public static final String KEYDBPREFIX = "iim.keydbprefix";
	public static final String SERVER_CERTDBPREFIX = "iim_server.certdbprefix";
	public static final String CERTDBPREFIX = "iim.certdbprefix";
	public static final String SERVER_SECMODFILE = "iim_server.secmodfile";
	public static final String SECMODFILE = "iim.secmodfile";
	public static final String SERVER_CERTNICKNAME = "iim_server.certnickname";
	public static final String CERTNICKNAME = "iim.certnickname";
	public static final String KEYSTORE = "iim_server.sslkeystore";
	public static final String SERVER_KEYSTOREPASSWORDFILE = "iim_server.keystorepasswordfile";
	public static final String KEYSTOREPASSWORDFILE = "iim.sslpasswordfile";
	public static final String SERVER_TRUST_ALL_CERT = "iim_server.trust_all_cert";
	/**
	 * Set only by getInstance when no keystore is configured; otherwise it keeps its previous
	 * value.
	 */
	static boolean useJSS = false;
	/**
	 * Overwritten from configuration on each initJSS call and used by getSSLServerSocket.
	 */
	static String _certNickname = "Server-Cert";

	/**
	 * Get the keystore password from a password file specified by the property.
	 */
	private static String getKeyStorePassword(String secconfdir) {
		// The file is sslpassword.conf under secconfdir unless iim.sslpasswordfile, then
		// iim_server.keystorepasswordfile, names another. A line starting with the token label
		// returns the text between the first and second colon: "Internal (Software) Token:abc"
		// gives "abc". Otherwise the last line of the file is returned. An empty file gives null,
		// and a read error returns whatever was read so far.
		ServerConfig sc = ServerConfig.getServerConfig();
		// Default password file
		String passfile = sc.getSetting(KEYSTOREPASSWORDFILE, secconfdir
				+ File.separator + "sslpassword.conf");
		//Use iim_server version of the property if specified
		passfile = sc.getSetting(SERVER_KEYSTOREPASSWORDFILE, passfile);
		String pass = null;
		String nextLine;
		StringTokenizer st;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(passfile));
			pass = br.readLine();
			nextLine = pass;
			while (nextLine != null) {
				if ((nextLine.indexOf(':') != -1)
						&& (nextLine.startsWith("Internal (Software) Token"))) {
					st = new StringTokenizer(nextLine, ":");
					if (st.hasMoreTokens())
						st.nextToken();
					if (st.hasMoreTokens()) {
						pass = st.nextToken();
						break;
					}
				}
				pass = nextLine;
				nextLine = br.readLine();
			}
		} catch (IOException ie) {
			Log.error("[JSS] Error reading " + passfile);
		} catch (Exception e) {
			Log.printStackTrace(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ce) {
				}
			}
		}
		return pass;
	}

	/**
	 * Obtain an SSLContext.
	 */
	public static SSLContext getInstance() {
		// Unlike initJSS, the security directory here comes only from iim.secconfigdir. The result
		// is null when JSS fails to initialize, no password is found, or the keystore cannot be
		// loaded.
		ServerConfig sc = ServerConfig.getServerConfig();
		String confDir = NMS.getConfigDir();

		KeyManagerFactory kmf;
		KeyStore ks;
		SSLContext ctx = null;
		if (confDir == null) // default to the current directory
			confDir = ".";
		String secconfdir = sc.getSetting(SECCONFIGDIR, confDir);
		String keyStorePath = sc.getSetting(KEYSTORE, null);
		if (keyStorePath == null) {
			useJSS = initJSS();
			if (!useJSS)
				return null;
		}

		String pass = getKeyStorePassword(secconfdir);
		if (pass == null)
			return null;
		char[] passphrase = pass.toCharArray();
		try {
			ctx = SSLContext.getInstance("TLS");
			// The same password unlocks the JKS store and its keys; null trust managers and random
			// source make SSLContext.init use its defaults.
			if (!useJSS) {
				kmf = KeyManagerFactory.getInstance("SunX509");
				ks = KeyStore.getInstance("jks");
				FileInputStream fis = new FileInputStream(keyStorePath);
				try {
					ks.load(fis, passphrase);
				} finally {
					fis.close();
				}
				kmf.init(ks, passphrase);
				ctx.init(kmf.getKeyManagers(), null, null);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
			return null;
		}

		return ctx;
	}

	/**
	 * To initialize JSS library.
	 */
	private static boolean initJSS() {
		// Each iim_server.* setting overrides its iim.* counterpart. The trust-all flag is
		// published as a system property before CryptoManager is initialized. A second
		// initialization ends in AlreadyInitializedException and returns true.
		ServerConfig sc = ServerConfig.getServerConfig();
		String confDir = NMS.getConfigDir();
		if (confDir == null) // default to the current directory
			confDir = ".";
		String secconfdir = sc.getSetting(SECCONFIGDIR, confDir);
		secconfdir = sc.getSetting(SERVER_SECCONFIGDIR, secconfdir);

		String keydbprefix = sc.getSetting(KEYDBPREFIX, "");
		keydbprefix = sc.getSetting(SERVER_KEYDBPREFIX, keydbprefix);

		String certdbprefix = sc.getSetting(CERTDBPREFIX, "");
		certdbprefix = sc.getSetting(SERVER_CERTDBPREFIX, certdbprefix);
		// The secmod file defaults to secmod.db, and each iim_server setting again overrides its
		// iim one.
		String secmodfile = sc.getSetting(SECMODFILE, "secmod.db");
		secmodfile = sc.getSetting(SERVER_SECMODFILE, secmodfile);

		_certNickname = sc.getSetting(CERTNICKNAME, _certNickname);
		_certNickname = sc.getSetting(SERVER_CERTNICKNAME, _certNickname);
		
		String trust_all_cert = sc.getSetting(SERVER_TRUST_ALL_CERT, "false");
		System.setProperty("com.meltatra.im.trust_all_server_certs", trust_all_cert);
		
		String pass = getKeyStorePassword(secconfdir);
		if (pass == null)
			return false;
		try {
			CryptoManager.InitializationValues vals = new CryptoManager.InitializationValues(
					secconfdir, keydbprefix, certdbprefix, secmodfile);
			// CertPasswordCallback is built from the password-file value and set as the callback
			// in the initialization values.
			vals.passwordCallback = new CertPasswordCallback(pass);
			CryptoManager.initialize(vals);
		} catch (KeyDatabaseException kdbe) {
			Log.error("Couldn't open the key database");
			return false;
		} catch (CertDatabaseException cdbe) {
			Log.error("Couldn't open the certificate database");
			return false;
		} catch (AlreadyInitializedException aie) {
			Log.error("CryptoManager already initialized");
			return true;
		} catch (GeneralSecurityException e) {
			Log.error("General security exception while initializing");
			return false;
		} catch (Exception e) {
			Log.printStackTrace(e);
			return false;
		}
		Log.info("JSS is initialized");
		return true;
	}

	/**
	 * Get the SSL server socket.
	 */
	public static ServerSocket getSSLServerSocket(int port, InetAddress addr)
			throws SocketException {
		SSLServerSocket s;
		// The result is ignored, so an initialization failure here does not
		// stop socket creation. The listen backlog is 10, and failure returns null instead of
		// throwing.
		initJSS();
		SSLServerSocket.configServerSessionIDCache(0, 0, 0, null);
		// Both calls are static, so they set JSS state for the whole process before the socket is
		// created.
		SSLSocket.setCipherPolicy(SSLSocket.CipherPolicy.DOMESTIC);

		try {
			s = new SSLServerSocket(port, 10, addr);
			s.setServerCertNickname(_certNickname);
		} catch (Exception e) {
			Log.error("Exception occured while creating ssl socket");
			Log.printStackTrace(e);
			return null;
		}
		return s;
	}
}
