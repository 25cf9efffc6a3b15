/*
 * Fractal component that creates a Joram TCP connection factory for its enclosing JoramServer_
 * component and publishes it in JNDI. Binding the "component" interface sets `myself`, and startFc
 * reads the "name" and "optimized" attributes. startFc takes the server's host, sid and admin
 * credentials, creates the factory through an admin connection, and rebinds it under `name` in the
 * naming service given by the server's "jndi" binding. stopFc only clears the state flag.
 */
package org.ow2.jasmine.jade.wrapper.joram.connectionFactory;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.jms.ConnectionFactory;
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
import org.objectweb.joram.client.jms.admin.AdminException;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;
import org.objectweb.joram.client.jms.tcp.TopicTcpConnectionFactory;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.resources.joram.ConnectionFactoryInterface;
import org.ow2.jasmine.jade.resources.joram.JndiInterface;
import org.ow2.jasmine.jade.wrapper.joram.WrapperUtil;

public class Wrapper extends WrapperUtil implements ConnectionFactoryInterface, LifeCycleController, GenericAttributeController, BindingController{

	private boolean started;
	private Properties serverConfig;
	/**
	 * Null until a start creates it. It stays set even when the later JNDI step fails.
	 */
	private ConnectionFactory myConnFact;
	 
	/**
	 * Client class passed to the factory when optimized, so that closing a connection removes its
	 * weights from the optimization manager.
	 */
	private final static String OPTIMIZED_RELIABLE_TCP_CLIENT = "org.objectweb.joram.client.jms.tcp.OptimizedReliableTcpClient";

	/**
	 * Parsed with Boolean.parseBoolean, so only "true", in any letter case, enables it.
	 */
	private boolean optimized = false;
	
	private String name;
	private String[] listAtt = {"name", "optimized"};
	/**
	 * Rebuilt on every registration.
	 */
	private Context context;
	
	private void initializeContext(){

		JndiInterface jndiItf = null;
		try {
			// The server's "jndi" binding supplies the naming service host and port.
			jndiItf = (JndiInterface) Fractal.getBindingController(getServerComponent()).lookupFc("jndi");
		} catch (NoSuchInterfaceException e1) {
			e1.printStackTrace();
		} catch (AdminException e1) {
			e1.printStackTrace();
		}
		System.out.println("JNDI: Host "+jndiItf.getHost()+" Port "+jndiItf.getPort());
		    	
    	Properties jndiprops = new Properties();
		jndiprops.setProperty(Context.INITIAL_CONTEXT_FACTORY, "fr.dyade.aaa.jndi2.client.NamingContextFactory");
		jndiprops.setProperty("java.naming.factory.host", jndiItf.getHost());
		jndiprops.setProperty("java.naming.factory.port", jndiItf.getPort());
		
		Thread ct = Thread.currentThread();
        ClassLoader cl = ct.getContextClassLoader();   
        // The context class loader is switched to this class's loader while InitialContext loads
        // the naming factory, then restored.
        ct.setContextClassLoader(this.getClass().getClassLoader());
		try {
			context = new InitialContext(jndiprops);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		ct.setContextClassLoader(cl);
	}
	
	private void initServerConfig() throws NoSuchInterfaceException, AdminException, NoSuchAttributeException{
		serverConfig = new Properties();
		Component server = getServerComponent();
		String serverHost=FractalUtil.getGenericAttributeController(server).getAttribute("host");
		if (serverHost.contains("_"))
			serverHost = serverHost.split("_")[0];
		serverConfig.put("hostName", serverHost);
		
		// Stored as an Integer, so getProperty("port") returns null and startFc recomputes the
		// port from sid. A non-numeric sid throws NumberFormatException.
		serverConfig.put("port", PORT_NUMBER_START + Integer.parseInt(FractalUtil.getGenericAttributeController(server).getAttribute("sid")));
		serverConfig.put("sid", FractalUtil.getGenericAttributeController(server).getAttribute("sid"));
		serverConfig.put("userAdmin", FractalUtil.getGenericAttributeController(server).getAttribute("userAdmin"));
		serverConfig.put("passAdmin", FractalUtil.getGenericAttributeController(server).getAttribute("passAdmin"));
	}
	
	/**
	 * Needs `name` to be set. A factory already bound under the name, such as the one from an
	 * earlier start, is replaced. A NamingException is printed and rethrown.
	 */
	private void registerInJNDI() throws NamingException{
		
		initializeContext();
		try {
			context.rebind(name, myConnFact);
		} catch (NamingException e) {
			e.printStackTrace();
			throw e;
		}
		System.out.println("Connection Factory "+name+" registered in Jndi");
	}
	
	public String getFcState() {
		return (started ? "STARTED" : "STOPPED");
	}

	/**
	 * Steps run in this order: read the server config, open an admin connection, create the
	 * factory, disconnect, then register in JNDI. Any failure is printed, the admin connection
	 * closed and IllegalLifeCycleException thrown, and the component is then not marked started.
	 */
	public void startFc() throws IllegalLifeCycleException {
		try {
			initServerConfig();
			TopicConnectionFactory con = TopicTcpConnectionFactory.create(serverConfig.getProperty("hostName"), PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));
			// The admin connection opens on the same host and port as the factory and is closed
			// before the JNDI step.
			AdminModule.connect(con, serverConfig.getProperty("userAdmin"), serverConfig.getProperty("passAdmin"));
			if (optimized)
				myConnFact = TcpConnectionFactory.create(serverConfig.getProperty("hostName"), PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")), OPTIMIZED_RELIABLE_TCP_CLIENT);
			else 
				myConnFact = TcpConnectionFactory.create(serverConfig.getProperty("hostName"), PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));
			System.out.println("Connection Factory "+name+" created");
			AdminModule.disconnect();
			
			registerInJNDI();
		} catch (Exception e) {
			e.printStackTrace();
			AdminModule.disconnect();
			throw new IllegalLifeCycleException("Error while starting the service");
		}
		started = true;
	}

	public void stopFc() throws IllegalLifeCycleException {
		// Only the flag changes: the factory stays bound in JNDI and getConnectionFactory still
		// returns it.
		started = false;
	}	
	
	public String getAttribute(String name) throws NoSuchAttributeException {
		if (name.equals("name")){
			return this.name;
		}
		else if (name.equals("optimized")){
			// Returned as "true" or "false".
			return ""+optimized;
		}
		else throw new NoSuchAttributeException(name);
	}

	public String[] listFcAtt() {
		return listAtt;
	}

	/**
	 * There is no lifecycle check, so new values take effect at the next start.
	 */
	public void setAttribute(String name, String value) throws NoSuchAttributeException {
		if (name.equals("name")){
			this.name = value;
		}
		else if (name.equals("optimized")){
			this.optimized = Boolean.parseBoolean(value);
		}
		else throw new NoSuchAttributeException(name);	
	}

	/**
	 * Only "component" is accepted. The stored component is the starting point of every
	 * WrapperUtil query, so it must be bound before startFc.
	 */
	public void bindFc(String itfName, Object itfValue) throws NoSuchInterfaceException, IllegalBindingException, IllegalLifeCycleException {
		if (itfName.equals("component"))
			this.myself = (Component) itfValue;
		else
			throw new NoSuchInterfaceException(itfName);
	}

	public String[] listFc() {
		// The set is never filled, so an empty array is returned even though "component" can be
		// bound.
		Set<String> keys = new HashSet<String>();
		return keys.toArray(new String[keys.size()]);
	}

	public Object lookupFc(String itfName) throws NoSuchInterfaceException {
		if (itfName.equals("component"))
			return this.myself;
		else
			throw new NoSuchInterfaceException(itfName);
	}

	public void unbindFc(String itfName) throws NoSuchInterfaceException, IllegalBindingException, IllegalLifeCycleException {
		if (itfName.equals("component"))
			this.myself = null;
		else
			throw new NoSuchInterfaceException(itfName);
	}

	/**
	 * Null before a start has created the factory.
	 */
	public ConnectionFactory getConnectionFactory() {
		return myConnFact;
	}	

}
