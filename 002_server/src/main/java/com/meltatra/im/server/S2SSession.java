/*
 * Represents one remote server domain for server-to-server traffic. It holds an outbound
 * OutServerConnection that carries requests and an optional inbound ServerSession that carries
 * replies. Sessions are built in three ways: on demand for a domain, around an accepted inbound
 * stream, or from configured coservers read by init, which registers them with NMS and records
 * their domains in a static set shared by all sessions. Remote users and their end points are
 * created lazily and cached per JID node in _principals.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;

import java.net.InetAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;

/**
 * is the session as an remote entity.
 */
class S2SSession implements RemoteSession, EndPointListener {
	
	private String username;
	private String password;
	private String domain;
	/**
	 * Set only by the configured-coserver constructor; the other constructors pass it to
	 * OutServerConnection while it still holds its default false.
	 */
	private boolean usessl;
	private HostPort hp;
	
    /**
     * returns true if SSL should be used for connecting remote server.
     */
    boolean usessl() {
    	return usessl;
    }
    
    /**
     * Returns the name of remote host.
     */
    String getRemoteHost() {
    	return remoteHost;
    }
    
    /**
     * Returns the name of remote domain.
     */
    String getRemoteDomain() {
    	return remoteDomain;
    }
	/**
	 * Equals the domain for on-demand sessions, the peer's reverse-resolved host name (or null)
	 * for inbound ones, and the configured host for coservers.
	 */
	String remoteHost;
	String remoteDomain;
	String remoteServerID;
	String remoteServerPassword;
	OutServerConnection outStream;
	/**
	 * Null until an inbound stream is given, either through the inbound constructor or setInbound;
	 * replies cannot be sent before then.
	 */
	ServerSession inStream;
	String outDialbackID = null;
	private static ServerConfig sc = ServerConfig.getServerConfig();
	/**
	 * Maps a JID node to its RemoteUser, filled lazily by getEndPoint and getPrincipal.
	 */
	private Hashtable _principals = new Hashtable();
	private Hashtable _inRoomJID = new Hashtable();
	boolean running = true;
	boolean dialbackComplete = false;
	private static final String COSERVERS = "iim_server.coservers";
	private static final String COSERVER_PREFIX = "iim_server.";
	private static final String COSERVER_ID = ".serverid";
	private static final String COSERVER_PASSWORD = ".password";
	private static final String COSERVER_USESSL = ".usessl";
	private static final String COSERVER_HOST = ".host";
	private static final String COSERVER_DOMAIN = ".domain";

	/**
	 * Builds an outbound-only session that uses the domain as its host. It registers with NMS so
	 * later lookups for the domain find it, and it adds the domain to _domains.
	 */
	protected S2SSession(String domain) {
		remoteDomain = domain;
		remoteHost = domain;
		remoteServerID = null;
		remoteServerPassword = null;
		Log.debug("Creating s2s session: host=" + remoteHost + " domain="
				+ remoteDomain + " username=" + remoteServerID + " password="
				+ remoteServerPassword);
		outStream = new OutServerConnection(this, remoteDomain, remoteDomain,
				usessl, false);
		_domains.add(remoteDomain);
		
		NMS.addRemoteSession(domain, this);
	}

	/**
	 * Wraps an accepted inbound stream and takes the remote domain from the peer's JID. The host
	 * is filled only when the channel is a SocketChannel. An outbound connection is still created
	 * for requests, but this constructor does not register with NMS.
	 */
	protected S2SSession(JID remoteJID, ServerSession session){
		inStream = session;
		remoteDomain = remoteJID.getDomain();
		remoteHost = null;
        ByteChannel channel = session.getChannel();
        if (channel instanceof SocketChannel) {
            InetAddress ina = ((SocketChannel)channel).socket().getInetAddress();
            remoteHost = ina.getHostName();
        }
		remoteServerID = null;
		remoteServerPassword = null;
		Log.debug("Creating s2s session: host=" + remoteHost + " domain="
				+ remoteDomain + " username=" + remoteServerID + " password="
				+ remoteServerPassword);
		outStream = new OutServerConnection(this, remoteDomain, remoteDomain, usessl, false);
		_domains.add(remoteDomain);
	}
	
	protected void setOutDialbackID(String id) {
		outDialbackID = id;
	}
	
	/**
	 * Builds a session for a configured coserver; init, not this constructor, adds it to NMS and
	 * _domains.
	 */
	protected S2SSession(String host, String username, String password,
			String domain, boolean usessl, boolean keepalive)
			throws StreamException {
		remoteHost = host;
		remoteDomain = domain;
		remoteServerID = username;
		remoteServerPassword = password;
		this.usessl = usessl;
		// the password itself is never written to the log
		Log.debug("Creating s2s session: host=" + host + " domain=" + domain
				+ " username=" + username + " password="
				+ (password == null ? null : "********"));
		outStream = new OutServerConnection(this, host, domain, usessl, keepalive);
	}

	public void addSubscribedUser(BaseUser u) { /* does nothing */
	}

	/**
	 * Depends only on the inbound stream being present and ready; the outbound connection's state
	 * is ignored.
	 */
	public boolean isAvailable() {
		return inStream != null && inStream.isReady();
	}

	public void send(Packet packet, MonitorTransaction transaction) {
		send(null, packet);
	}
	
	public void send(Packet packet) {
		send(null, packet);
	}
	
	/**
	 * IQ results and errors and generic error packets count as replies and go on the inbound
	 * stream; everything else, including packets with no type, goes out as a request on the
	 * outbound stream. The conn argument is ignored. For example, an iq of type get goes outbound,
	 * and the result this server returns for a peer's get goes inbound.
	 */
	public void send(StreamEndPoint conn, Packet packet) {
		Packet.Type type = packet.getType();
		if (type != null
				&& (type.equals(InfoQuery.RESULT)
						|| type.equals(InfoQuery.ERROR) || type.equals(Packet.ERROR))) {
			Log.debug("S2SSession["
					+ inStream.getJID()
					+ "] sending response "
					+ packet);
				inStream.send(packet);
		} else {
			Log.debug("S2SSession["
					+ outStream.getJID()
					+ "] sending request "
					+ packet);
			outStream.send(packet);
		}
	}

	/**
	 * Prefers the outbound connection's JID and falls back to the inbound stream's.
	 */
	public JID getJID() {
		if (outStream != null)
			return outStream.getJID();
		return inStream.getJID();
	}

	/**
	 * The JID cannot be changed; the call only logs a warning.
	 */
	public void setJID(JID jid) {
		Log.warning("S2SSession[" + outStream.getJID()
				+ "] trying to set JID to " + jid);
	}

	/**
	 * The factory comes only from the inbound stream, so this is null until one is attached.
	 */
	public StreamDataFactory getDataFactory() {
		if (inStream != null)
			return inStream.getDataFactory();
		return null;
	}

	private synchronized void _reissueWatches() {
	}

	public void close() {
		Log.debug("S2SSession[" + outStream.getJID() + "] closing");
		outStream.close();
		if (inStream != null)
			inStream.close();
	}

	/**
	 * Holds every domain added by the on-demand and inbound constructors or by init; getServers
	 * returns this same set.
	 */
	private static final HashSet _domains = new HashSet();

	/**
	 * Reads comma-separated coserver names from iim_server.coservers and trims each one. For a
	 * name like "a" it then reads iim_server.a.host, .serverid, .password, .domain and .usessl.
	 */
	public static void init() {
		String servers = sc.getSetting(COSERVERS, "");
		StringTokenizer st = new StringTokenizer(servers, ",");
		while (st.hasMoreTokens()) {
			String server = st.nextToken().trim();
			String host = sc.getSetting(COSERVER_PREFIX + server
					+ COSERVER_HOST, null);
			String serverid = sc.getSetting(
					COSERVER_PREFIX + server
									+ COSERVER_ID, "");
			String password = sc.getSetting(COSERVER_PREFIX + server
					+ COSERVER_PASSWORD, "");
			String domain = sc.getSetting(COSERVER_PREFIX + server
					+ COSERVER_DOMAIN, null);
			// With no domain configured, the domain is the host name that HostPort extracts from
			// the host setting, with 5269 as the default port.
			if (domain == null && host != null) {
				HostPort hp = new HostPort(host, 5269);
				domain = hp.getHostName();
			}

			boolean usessl = StringUtility.getBoolean(sc.getSetting(
					COSERVER_PREFIX + server + COSERVER_USESSL, "false"));
			// An entry without a host or a server ID is logged and skipped, and a failing
			// constructor is only logged, so one bad coserver does not stop the others from
			// loading.
			if (host == null || host.trim().length() == 0) {
				Log.error("[S2SSession] Invalid or missing host for coserver: "
						+ server);
				continue;
			}
			if (serverid.trim().length() == 0) {
				Log.error("[S2SSession] Invalid or missing ID for coserver: "
						+ server);
				continue;
			}
			try {
				S2SSession s2s = new S2SSession(host, serverid, password,
						domain, usessl, false);
				NMS.addRemoteSession(domain, s2s);
				_domains.add(domain);
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
	}
	static Set getServers() {
		return _domains;
	}

	void setInbound(ServerSession s) {
		this.inStream = s;
	}
	ServerSession getInbound() {
		return this.inStream;
	}

	public static void cleanup() {
	}
	/**
	 * Prefers a ready outbound stream, then a ready inbound one; if neither is ready it still
	 * returns the outbound stream, which may be null.
	 */
	Stream getStream() {
		if (outStream != null && outStream.getStream() != null && outStream.isReady())
			return outStream.getStream();
		if (inStream != null && inStream.getStream() != null && inStream.isReady())
			return inStream.getStream();
		return outStream.getStream();
	}
	/**
	 * Uses the same preference as getStream but returns null when neither side is ready.
	 */
	StreamEndPoint getEndPoint() {
		if (outStream != null && outStream.isReady())
			return outStream;
		if (inStream != null && inStream.isReady())
			return inStream;
		return null;
	}
	/**
	 * A nodeless JID yields null. For "bob@remote/home", the first call creates user bob and an
	 * end point for resource home, registers it with the user and reloads latent listeners; later
	 * calls reuse that end point. Without a resource, the user's default session is used. If there
	 * is none, the outbound connection probes the JID and a fresh end point is returned without
	 * being added to the user.
	 */
	public synchronized StreamEndPoint getEndPoint(JID jid) {
		if (jid.hasNode() == false) {
			Log.error("[S2SSession] trying to get a remote end point for a nodeless JID: "
					+ jid);
			return null;
		}
		RemoteUser bu = (RemoteUser) _principals.get(jid.getNode().toString());
		if (bu == null) {
			bu = new RemoteUser(jid.getNode(), jid.getDomain(), this);
			_principals.put(jid.getNode(), bu);
		}

		RemoteEndPoint rep;
		if (jid.hasResource()) {
			rep = (RemoteEndPoint) bu.getSession(jid.getResource());
			if (rep == null) {
				rep = new RemoteEndPoint(bu, jid);
				bu.addSession(rep);
				bu.reloadLatentListeners(rep);
			}
		} else {
			rep = (RemoteEndPoint) bu.getSession();
			if (rep == null) {
				outStream.probe(jid);
				rep = new RemoteEndPoint(bu, jid);
			}
		}
		return rep;
	}

	BaseUser getPrincipal(String uid) {
		return getPrincipal(new JID(uid));
	}
	
	/**
	 * Returns the cached user for the JID's node or creates and caches a RemoteUser for it.
	 */
	BaseUser getPrincipal( JID jid) {
		BaseUser bu = (BaseUser) _principals.get(jid.getNode());
		if (bu == null) {
			bu = new RemoteUser(jid.getNode(), jid.getDomain(),this);
			_principals.put(jid.getNode(), bu);
		}
		return bu;
	}
	
	public Packet duplicate(Packet packet) {
		return (Packet)packet.copy();
	}
}
