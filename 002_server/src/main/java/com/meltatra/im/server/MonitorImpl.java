/*
 * Builds a private JMX MBean server for one server instance and exposes it through a JMXMP
 * connector bound to localhost on an ephemeral port, plus an optional HTML adaptor when a port is
 * configured. The connector's port is written to log/xmppd.jmx under the instance directory. The
 * constructor creates the status metrics object, and starting() registers it with a management
 * MBean and a discovery responder advertising the connector address. The lifecycle methods stamp
 * operational state and change times on that object. Transaction factories register per-name
 * metrics on the same server and hand out started transactions.
 */
package com.meltatra.im.server;

import com.sun.jdmk.comm.HtmlAdaptorServer;
import com.sun.mfwk.discovery.MfDiscoveryResponder;
import com.sun.mfwk.trans.MfTransaction;
import com.sun.mfwk.trans.MfTransactionDefinition;
import com.sun.mfwk.trans.MfTransactionFactory;
import com.sun.mfwk.trans.MfTransactionFactoryImpl;
import com.sun.mfwk.trans.MfTransactionMetrics;
import com.sun.mfwk.util.instrum.MfInstrumManagement;
import com.sun.mfwk.util.instrum.MfObjectNameFactory;
import com.sun.mfwk.util.instrum.MfStatus;
import com.sun.mfwk.util.log.MfLogService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnectorServer;

/** a class that wraps the JMX and instrumentation framework (MFWK) details */

public class MonitorImpl implements MonitorInterface {
  /**
   * Config key read once by the constructor; when it is absent no HTML adaptor is started, and
   * when it is present its trimmed value must parse as a port number.
   */
  public static final String JMX_DEBUG_PORT = "iim_server.monitor.htmlport";
  /**
   * Name handed to MfLogService and to the discovery responder.
   */
  public final String __appName = "XMPP";
  /**
   * Set by the constructor once the connector is active; starting() advertises its text, and the
   * port file holds the part after its last colon.
   */
  private JMXServiceURL addr = null;
  /**
   * Every MBean in this class, including those of the inner transaction factories, is registered
   * on this one server.
   */
  private MBeanServer mbs = null;
  /**
   * Created by the constructor, registered by starting(), then updated by each lifecycle method.
   */
  private MfStatus xmppStatusMetrics;
  private MfInstrumManagement xmppmgt;

  private MBeanServer getMBeanServer() { return this.mbs; }

  /**
   * Kept so the port file path can be built under this directory.
   */
  private String _instanceVarDir;
  /**
   * Last path element of the instance directory, e.g. "/var/im/default" gives "default"; used as
   * the discovery instance name.
   */
  private String instance;

  /**
   * Failures of the log service, HTML adaptor or port file are only logged; any other failure is
   * wrapped in IllegalStateException, so an object that exists always has a running connector and
   * a non-null addr.
   */
  public MonitorImpl(String instanceVarDir) {
    _instanceVarDir = instanceVarDir;
    instance = new File(instanceVarDir).getName();
    Log.info("[Monitor] initializing instance "+instance);
    mbs = MBeanServerFactory.createMBeanServer();
    try{
      // start log service
	    try {
        // A failure here does not stop construction.
        new MfLogService(__appName);
    	} catch(Exception e) {
        Log.info("[Monitor] Could not bind to log file "+__appName);
	  }

      // create html service if JMX_DEBUG_PORT is set
      String sHTMLPort = ServerConfig.getServerConfig().getSetting(JMX_DEBUG_PORT, null);
      if (sHTMLPort != null) {
        try {
          sHTMLPort = sHTMLPort.trim();
          // A non-numeric value throws NumberFormatException, which the catch below turns into a
          // warning.
          int iPort = Integer.parseInt(sHTMLPort);
          HtmlAdaptorServer htmlAdaptor = new HtmlAdaptorServer(iPort);
          ObjectName oName = new ObjectName(
              "jmx", "type", "htmlAdaptor"); 
          mbs.registerMBean(htmlAdaptor, oName);
          htmlAdaptor.start();
          while (htmlAdaptor.getState() == HtmlAdaptorServer.STARTING) sleep(100);
          if (!htmlAdaptor.isActive()) throw new IOException(htmlAdaptor.getStateString());
          Log.debug("JDMK HTML protocol adaptor started on port " +
              htmlAdaptor.getPort());
        } catch (Exception exc) {
          Log.printStackTrace(exc);
          Log.warning(
              "Failed to start JDMK HTML protocol adaptor on port " +
              sHTMLPort);
        }
      }

      // create JMXMP JMXConnectorServer on an ephemeral port of this host alone
      
      JMXServiceURL url = new JMXServiceURL("jmxmp", "localhost", 0);
      // Port 0 lets the system choose a free port, and turning off the wildcard address binds only
      // to localhost, not to all interfaces.
      JMXConnectorServer cs = new JMXMPConnectorServer(url ,
          Collections.singletonMap("jmx.remote.server.address.wildcard", "false"));
      ObjectName csName = new ObjectName( "jmx:type=cserver,name=jmxmpConnectorServer");
      mbs.registerMBean(cs, csName);
      cs.start();

      // Polls every 200 ms with no timeout, so construction blocks until the connector is active.
      while (!cs.isActive()) {
		    Log.debug(
                "[Monitor] sleeping on rmiConnect");
        sleep(200);  // wait 200 ms
         }
      addr = cs.getAddress();
	    Log.debug("[Monitor] JMXMP connector started, url=" +
              addr);

      // now write the connector port into $instance_var_dir/log/xmppd.jmx
      String portFileName = _instanceVarDir + File.separator + "log" +
                            File.separator + "xmppd.jmx";
      try {
        File portFile = new File(portFileName);
        // A stale file from an earlier run is replaced, and deleteOnExit removes the new one when
        // the JVM exits normally.
        if (portFile.exists()) portFile.delete();
        portFile.createNewFile();
        portFile.deleteOnExit();
        PrintWriter portOutput = new PrintWriter(new FileWriter(portFile), true);
        String portLine = addr.toString().substring(addr.toString().lastIndexOf(":")+1 );
        portOutput.println(portLine);
        portOutput.close();
		    Log.debug("[Monitor] created JMX port file: " + portFileName + " containing " +
              portLine);
      }
      catch (Exception portFileEx) {
		    // The connector keeps running even if the port file could not be written.
		    Log.error("[Monitor] could not open JMX port file: " + portFileName);
        Log.printStackTrace(portFileEx);
      }

      // create metrics objects.
      xmppStatusMetrics = new MfStatus();
  } catch(Exception e) { Log.printStackTrace(e); throw new IllegalStateException(e); }
  }

  /**
   * Each call registers a new metrics MBean under a name-derived ObjectName, so a second call with
   * the same name makes registerMBean throw to the caller.
   */
  public MonitorTransactionFactory getTransactionFactory(String name) throws Exception {
    return new MonitorTransactionFactoryImpl(name);
  }

  /**
   * Intended to run once: a repeated call fails to re-register the MBeans, and that error is only
   * logged.
   */
  public void starting() {
    try {
	    // register metrics objects with MBeanServer
	    mbs.registerMBean(xmppStatusMetrics, MfObjectNameFactory.getStatusName());
	    // set operational status fields.

	    Log.info("[Monitor] Setting system operational status to STARTING");
	    // The state value goes with the STARTING log line above; the time of change is recorded in
	    // milliseconds.
	    xmppStatusMetrics.setOperationalState(0);
	    xmppStatusMetrics.setOpsStateLastChange(System.currentTimeMillis());
      xmppmgt = new MfInstrumManagement();
      mbs.registerMBean(xmppmgt, MfObjectNameFactory.getInstrumManagementName());
    } catch(Exception e) { Log.printStackTrace(e); }

    try {
            // Sent as US-ASCII bytes with the responder.
            String userData = "rmi://localhost/XMPP";

            MfDiscoveryResponder resp = new MfDiscoveryResponder("XMPP",
                this.instance, // instance  
                this.addr.toString(),
                userData.getBytes("US-ASCII"));
	    Log.debug("[Monitor] Discovery responder = " + resp);
        } catch (IOException ioe) {
            Log.printStackTrace(ioe);
        } catch (RuntimeException e) {
            // Runtime failures of the responder are logged at debug level and startup continues.
            Log.debug("[Monitor] The following exception is normal...");
            Log.printStackTrace(e);
        }
        // Logged even when creating the responder failed.
        Log.debug("[Monitor] Sucessfully created the discovery mechanism");

  }

  /**
   * Records the STOPPING state and when it changed.
   */
  public void stopping() {
	  Log.info("[Monitor] Setting operational status to STOPPING");
 	  xmppStatusMetrics.setOperationalState(2);
	  xmppStatusMetrics.setOpsStateLastChange(System.currentTimeMillis());
  }

  /**
   * Records the STOPPED state and when it changed.
   */
  public void stopped() {
	  Log.info("[Monitor] Setting operational status to STOPPED");
 	  xmppStatusMetrics.setOperationalState(3);
	  xmppStatusMetrics.setOpsStateLastChange(System.currentTimeMillis());    
  }

  /**
   * Besides the RUNNING state, also stamps the running time and sets the availability state with
   * its change time.
   */
  public void running() {
	  Log.info("[Monitor] Setting operational status to RUNNING");
	  xmppStatusMetrics.setOperationalState(1);
	  xmppStatusMetrics.setOpsStateLastChange(System.currentTimeMillis());
	  xmppStatusMetrics.setRunningTime(System.currentTimeMillis());
	  xmppStatusMetrics.setAvailabilityState(5);
	  xmppStatusMetrics.setAvailStateLastChange(System.currentTimeMillis());
  }


  /**
   * Inner class, so it registers on the enclosing instance's MBean server.
   */
  class MonitorTransactionFactoryImpl implements MonitorTransactionFactory {
    MfTransactionDefinition transactionDef;
    MfTransactionFactory tranFactory = new MfTransactionFactoryImpl();
    MonitorTransactionFactoryImpl(String name) throws Exception{
      Log.info("[Monitor] Creating new transaction factory: "+name);
      // create service metrics object and initialize its values
      MfTransactionMetrics serviceMetrics = new MfTransactionMetrics();

      // register with MBean server
      mbs.registerMBean(serviceMetrics,MfObjectNameFactory.getTransactionMetricsName(name));

      // set service metrics operational state
      serviceMetrics.setOperationalState(1);
      serviceMetrics.setOpsStateLastChange(System.currentTimeMillis());

      // set service metrics availability state
      serviceMetrics.setAvailabilityState(5);
      serviceMetrics.setAvailStateLastChange(System.currentTimeMillis());

      // create the transaction definition
      transactionDef = tranFactory.newTransactionDefinition(name,
                                                            "localhost://"+name,
                                                            serviceMetrics);
    }
    
    /**
     * Returns null when creation fails, so callers must check for null.
     */
    public MonitorTransaction startTransaction() {
      try {
        return new MonitorTransactionImpl(transactionDef, tranFactory);
      } catch(Exception e) { Log.printStackTrace(e); return null;}
    }
  }
  
  /**
   * Each instance wraps one transaction that is already started.
   */
  class MonitorTransactionImpl implements MonitorTransaction {
    MfTransaction transaction=null;
    
    MonitorTransactionImpl(MfTransactionDefinition def, MfTransactionFactory fac) {
      // create and start the transaction instance
      transaction = fac.newTransaction(def, null);
      transaction.start();
    }
    
    /**
     * Success maps to stop(0) and failure to stop(2).
     */
    public void stop(boolean success) {
      // stop transaction with a success or failure status
      if (success)
        transaction.stop(0);
      else
        transaction.stop(2);
    }

    /**
     * Pairs with resume(); the time between the two calls is set apart from the transaction's
     * timing.
     */
    public void hold() {
      // block start time
      transaction.block();
    }

    public void resume() {
      // unblock start time, in order to compensate for time blocked
      transaction.unblock();
    }
  }

  /**
   * Helper for the constructor's polling loops; an interrupt only ends the pause early, and
   * polling goes on.
   */
  private static void sleep (int t) {
    try {
      Thread.sleep(t);
    } catch (InterruptedException x) {
    }
  }
}
