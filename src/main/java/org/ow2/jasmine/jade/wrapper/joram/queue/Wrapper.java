/*
 * Manages one Joram ClusterQueue as a Fractal component. Attributes are set through setAttribute
 * before startFc. startFc reads the host, sid and admin credentials from the component returned by
 * getServerComponent into serverConfig, opens an admin connection, creates the queue with the
 * cluster properties, applies access rights and an optional threshold, then disconnects.
 * setProperties optionally binds the created queue in JNDI under the component's Fractal name.
 * stopFc reuses serverConfig and myQueue from startFc to delete the queue and remove the JNDI
 * entry.
 */
package org.ow2.jasmine.jade.wrapper.joram.queue;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.objectweb.fractal.api.control.BindingController;
import org.objectweb.fractal.api.control.IllegalBindingException;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.api.control.LifeCycleController;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.jasmine.jade.util.JadeException;
import org.objectweb.joram.client.jms.Queue;
import org.objectweb.joram.client.jms.admin.AdminException;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.TopicTcpConnectionFactory;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.resources.joram.JndiInterface;
import org.ow2.jasmine.jade.resources.joram.QueueInterface;
import org.ow2.jasmine.jade.wrapper.joram.WrapperUtil;

/**
 * Wrapper for ClusterQueue queue destinations
 * 
 */
public class Wrapper extends WrapperUtil implements QueueInterface, BindingController,
	GenericAttributeController, LifeCycleController {

    /** List of the component attributes */
    private String[] listAtt = { "threshold", "writers", "readers", "period", "producThreshold",
	    "consumThreshold", "autoEvalThreshold", "waitAfterClusterReq", "jndi" };

    /** Attributes */
    private String threshold = "";
    /**
     * Writers and readers are whitespace-separated lists of user names, where the token "all"
     * opens the destination to everyone; setAccessRights parses them and an empty value sets no
     * rights.
     */
    private String writers = "";
    private String readers = "";
    /**
     * Period through waitAfterClusterReq are passed unchanged as strings into the queue Properties
     * in startFc; nothing here checks their format.
     */
    private String period = "100";
    private String producThreshold = "25";
    private String consumThreshold = "2";
    private String autoEvalThreshold = "true";
    private String waitAfterClusterReq = "100";
    /**
     * Only the exact value "yes" turns on JNDI binding in setProperties and unbinding in stopFc;
     * any other value, including the default "no", skips both.
     */
    private String jndi = "no";

    /** Classname of this type of destination */
    private final String CLASS_NAME = "org.objectweb.joram.mom.dest.ClusterQueue";

    /** Queue destination instance */
    private Queue myQueue;

    /** Is the queue started? */
    private boolean started;

    /** Configuration of the server */
    private Properties serverConfig;

    /** Jndi context **/
    private Context context;

    /**
     * Get a reference on the queue instance
     * 
     * @return the queue instance
     */
    public Queue getQueue() {
	// Null until startFc succeeds, and null again after stopFc succeeds.
	return myQueue;
    }

    /**
     * Initialize the Jndi context from the props contained in the JndiInterface binded to the server
     * host.
     */
    private void initializeContext() {
	JndiInterface jndiItf = null;
	try {
	    jndiItf = (JndiInterface) Fractal.getBindingController(getServerComponent())
		    .lookupFc("jndi");
	} catch (NoSuchInterfaceException e1) {
	    e1.printStackTrace();
	} catch (AdminException e1) {
	    e1.printStackTrace();
	}
	System.out.println("JNDI: Host " + jndiItf.getHost() + " Port " + jndiItf.getPort());
	Properties jndiprops = new Properties();
	jndiprops.setProperty("java.naming.factory.initial",
		"fr.dyade.aaa.jndi2.client.NamingContextFactory");
	jndiprops.setProperty("java.naming.factory.host", jndiItf.getHost());
	jndiprops.setProperty("java.naming.factory.port", jndiItf.getPort());
	// The context class loader is swapped so that InitialContext resolves the naming factory class
	// through this class's loader, then restored afterwards; a NamingException is only printed, so
	// the restore still runs and context keeps its previous value.
	Thread ct = Thread.currentThread();
	ClassLoader cl = ct.getContextClassLoader();
	ct.setContextClassLoader(this.getClass().getClassLoader());
	try {
	    context = new InitialContext(jndiprops);
	} catch (NamingException e) {
	    e.printStackTrace();
	}
	ct.setContextClassLoader(cl);
    }

    /**
     * Initialize the server configuration
     * 
     * @throws NoSuchInterfaceException
     * @throws AdminException
     * @throws NoSuchAttributeException
     */
    private void initServerConfig() throws NoSuchInterfaceException, AdminException,
	    NoSuchAttributeException {
	serverConfig = new Properties();
	Component server = getServerComponent();
	String serverHost = FractalUtil.getGenericAttributeController(server).getAttribute(
		"host");
	// Only the part before the first underscore is used as the host name, so a host attribute of
	// "node1_2" becomes "node1".
	if (serverHost.contains("_"))
	    serverHost = serverHost.split("_")[0];
	serverConfig.put("hostName", serverHost);
	// The port is PORT_NUMBER_START plus the numeric sid and is stored as an Integer, which
	// getProperty cannot read back; startFc and stopFc therefore recompute the port from "sid".
	serverConfig.put(
		"port",
		PORT_NUMBER_START
			+ Integer.parseInt(FractalUtil.getGenericAttributeController(server)
				.getAttribute("sid")));
	// The sid stays the raw attribute string; a non-numeric value makes Integer.parseInt in
	// startFc throw, which ends the start.
	serverConfig.put("sid", FractalUtil.getGenericAttributeController(server).getAttribute(
		"sid"));
	serverConfig.put("userAdmin", FractalUtil.getGenericAttributeController(server)
		.getAttribute("userAdmin"));
	serverConfig.put("passAdmin", FractalUtil.getGenericAttributeController(server)
		.getAttribute("passAdmin"));
    }

    /**
     * Set the access rights of the queue destination
     * 
     * @throws Exception
     */
    private void setAccessRights() throws Exception {
	// StringTokenizer splits on whitespace. Each writer name is resolved through
	// getUserInterfaceFromName, so this must run while the admin connection opened in startFc is
	// still open.
	StringTokenizer st = new StringTokenizer(writers);
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    if (token.equals("all"))
		myQueue.setFreeWriting();
	    else {
		myQueue.setWriter(getUserInterfaceFromName(token).getUser());
	    }
	}

	// Readers are handled like writers, so "alice all" grants alice read access and then opens
	// reading to everyone.
	st = new StringTokenizer(readers);
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    if (token.equals("all"))
		myQueue.setFreeReading();
	    else {
		myQueue.setReader(getUserInterfaceFromName(token).getUser());
	    }
	}

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.ow2.jasmine.jade.resources.joram.QueueInterface#setProperties()
     */
    public void setProperties() throws JadeException {
	// Binds myQueue, so it is only meaningful after a successful startFc; failures are rethrown as
	// JadeException with an empty message and the exception as cause.
	if (jndi.equals("yes")) {
	    initializeContext();
	    try {
		context.bind(Fractal.getNameController(myself).getFcName(), myQueue);
		System.out.println("Queue " + Fractal.getNameController(myself).getFcName()
			+ " bound in Jndi context");
	    } catch (Exception e) {
		e.printStackTrace();
		throw new JadeException("", e);
	    }
	}
    }

    // ////////////////////////////
    // Jade api
    // ////////////////////////////

    public void bindFc(String itfName, Object itfValue) throws NoSuchInterfaceException,
	    IllegalBindingException, IllegalLifeCycleException {
	// Only the "component" interface can be bound; it stores the component used to get this
	// queue's Fractal name.
	if (itfName.equals("component"))
	    myself = (Component) itfValue;
	else
	    throw new NoSuchInterfaceException(itfName);
    }

    public String[] listFc() {
	// Returns an empty array; the "component" interface accepted by bindFc and lookupFc is not
	// listed.
	Set<String> keys = new HashSet<String>();
	return keys.toArray(new String[keys.size()]);
    }

    public Object lookupFc(String itfName) throws NoSuchInterfaceException {
	if (itfName.equals("component"))
	    return myself;
	else
	    throw new NoSuchInterfaceException(itfName);
    }

    public void unbindFc(String itfName) throws NoSuchInterfaceException,
	    IllegalBindingException, IllegalLifeCycleException {
	if (itfName.equals("component"))
	    myself = null;
	else
	    throw new NoSuchInterfaceException(itfName);
    }

    public String getAttribute(String name) throws NoSuchAttributeException {
	// Covers the same nine names as listAtt; any other name throws NoSuchAttributeException.
	if (name.equals("threshold"))
	    return threshold;
	else if (name.equals("readers"))
	    return readers;
	else if (name.equals("writers"))
	    return writers;
	else if (name.equals("jndi"))
	    return jndi;
	else if (name.equals("period"))
	    return period;
	else if (name.equals("producThreshold"))
	    return producThreshold;
	else if (name.equals("consumThreshold"))
	    return consumThreshold;
	else if (name.equals("autoEvalThreshold"))
	    return autoEvalThreshold;
	else if (name.equals("waitAfterClusterReq"))
	    return waitAfterClusterReq;
	else
	    throw new NoSuchAttributeException(name);
    }

    public String[] listFcAtt() {
	return listAtt;
    }

    public void setAttribute(String name, String value) throws NoSuchAttributeException {
	// An empty threshold is ignored, so once a threshold is set it cannot be set back to ""
	// through this method; every other attribute accepts any value, including "".
	if (name.equals("threshold")) { // threshold optional so not defines as property
	    if (!value.equals(""))
		threshold = value;
	} else if (name.equals("readers"))
	    readers = value;
	else if (name.equals("writers"))
	    writers = value;
	else if (name.equals("jndi"))
	    jndi = value;
	else if (name.equals("period"))
	    period = value;
	else if (name.equals("producThreshold"))
	    producThreshold = value;
	else if (name.equals("consumThreshold"))
	    consumThreshold = value;
	else if (name.equals("autoEvalThreshold"))
	    autoEvalThreshold = value;
	else if (name.equals("waitAfterClusterReq"))
	    waitAfterClusterReq = value;
	else
	    throw new NoSuchAttributeException(name);
    }

    /**
     * Reports only the started flag, which changes at the end of a successful startFc or stopFc.
     */
    public String getFcState() {
	return started ? "STARTED" : "STOPPED";
    }

    /**
     * Steps run in order: server config, admin connection, queue creation with the cluster
     * properties, access rights, optional threshold, disconnect. Any exception is printed, the
     * admin connection closed and IllegalLifeCycleException thrown, and started is then not set.
     */
    public void startFc() throws IllegalLifeCycleException {
	try {
	    initServerConfig();

	    // creation of the queue properties
	    Properties queueProp = new Properties();
	    // For example, the defaults give period=100, producThreshold=25, consumThreshold=2,
	    // autoEvalThreshold=true and waitAfterClusterReq=100.
	    queueProp.setProperty("period", period);
	    queueProp.setProperty("producThreshold", producThreshold);
	    queueProp.setProperty("consumThreshold", consumThreshold);
	    queueProp.setProperty("autoEvalThreshold", autoEvalThreshold);
	    queueProp.setProperty("waitAfterClusterReq", waitAfterClusterReq);

	    // Admin connection
	    TopicConnectionFactory con = TopicTcpConnectionFactory.create(
		    serverConfig.getProperty("hostName"),
		    PORT_NUMBER_START + Integer.parseInt(serverConfig.getProperty("sid")));
	    // AdminModule holds a single static admin connection, which Queue.create, setAccessRights
	    // and setThreshold all use before the disconnect below.
	    AdminModule.connect(con, serverConfig.getProperty("userAdmin"), serverConfig
		    .getProperty("passAdmin"));

	    // Creation of the queue in the Joram server (sid, name, class of the queue, queue
	    // properties)
	    myQueue = Queue.create(Integer.parseInt(serverConfig.getProperty("sid")),
		    Fractal.getNameController(myself).getFcName(), CLASS_NAME, queueProp);
	    System.out.println("Queue properties" + queueProp.toString());

	    // Setting the read and write rights
	    setAccessRights();

	    // Setting the threshold if exists
	    if (!threshold.equals(""))
		myQueue.setThreshold(Integer.parseInt(threshold));

	    // Deconnection from the Joram server
	    AdminModule.disconnect();

	    // Set only after every step succeeded; any failure leaves started unchanged.
	    started = true;
	} catch (Exception e) {
	    e.printStackTrace();
	    // Disconnect also runs when the failure happened before the connection was opened.
	    AdminModule.disconnect();
	    throw new IllegalLifeCycleException("Error while starting the service");
	}
    }

    /**
     * Relies on serverConfig and myQueue from a successful startFc; if they are null, the
     * NullPointerException is caught like any other exception and becomes
     * IllegalLifeCycleException.
     */
    public void stopFc() throws IllegalLifeCycleException {
	try {

	    // Connection to the Joram server
	    TopicConnectionFactory con = TopicTcpConnectionFactory
		    .create(serverConfig.getProperty("hostName"),
			    PORT_NUMBER_START + Integer.parseInt(serverConfig.getProperty("sid")));
	    AdminModule.connect(con, serverConfig.getProperty("userAdmin"), serverConfig
		    .getProperty("passAdmin"));

	    // Deletion of the queue
	    myQueue.delete();

	    // Deconnection from the server
	    AdminModule.disconnect();
	    System.out.println("Queue " + Fractal.getNameController(myself).getFcName()
		    + " deleted (Joram level)");

	    // Clean of Jndi context if used
	    if (jndi.equals("yes")) {
		// Uses the context created in setProperties, with the same Fractal name that was used for
		// binding.
		context.unbind(Fractal.getNameController(myself).getFcName());
		System.out.println("Queue " + Fractal.getNameController(myself).getFcName()
			+ " unbound from Jndi context");
	    }

	    // When any step fails, started stays true and myQueue is kept.
	    started = false;
	} catch (Exception e) {
	    e.printStackTrace();
	    AdminModule.disconnect();
	    throw new IllegalLifeCycleException("Error while stopping the service");
	}
	// Cleared only when the steps above succeeded.
	myQueue = null;
    }

    /**
     * Builds serverConfig on first use. Because initServerConfig creates the Properties before any
     * lookup, a failed lookup leaves serverConfig non-null but possibly without "sid", so null is
     * returned.
     */
    public String getMyServerSID() {
	if (serverConfig == null) {
	    try {
		initServerConfig();
	    } catch (NoSuchInterfaceException e) {
		e.printStackTrace();
	    } catch (AdminException e) {
		e.printStackTrace();
	    } catch (NoSuchAttributeException e) {
		e.printStackTrace();
	    }
	}
	return serverConfig.getProperty("sid");
    }

}
