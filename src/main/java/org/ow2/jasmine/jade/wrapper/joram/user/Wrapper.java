/*
 * Manages one Joram user account as a Fractal component. The user's name and password arrive
 * through the generic attribute controller. On start, the code reads host, sid and admin
 * credentials from the server component, connects to it as the administrator, creates the user and
 * disconnects. On stop, it reconnects with the same settings and deletes that user. Stopping
 * depends on the configuration and user built during a successful start, so startFc must run
 * first.
 */
package org.ow2.jasmine.jade.wrapper.joram.user;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.jms.TopicConnectionFactory;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.objectweb.fractal.api.control.BindingController;
import org.objectweb.fractal.api.control.IllegalBindingException;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.api.control.LifeCycleController;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.joram.client.jms.admin.AdminException;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.admin.User;
import org.objectweb.joram.client.jms.tcp.TopicTcpConnectionFactory;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.resources.joram.UserInterface;
import org.ow2.jasmine.jade.wrapper.joram.WrapperUtil;

public class Wrapper
	extends WrapperUtil  
	implements UserInterface, BindingController, GenericAttributeController, LifeCycleController {
	
	// mandatory attributes,
	private String[] listAtt = {"name", "pass"};
	/**
	 * Set through setAttribute and passed to User.create at start; changing it after start does
	 * not rename the existing user.
	 */
	private String name;
	private String pass;
	
	/**
	 * Null until startFc succeeds; stopFc deletes the user this points to.
	 */
	private User myUser;
	
	
	/**
	 * Becomes true only after the whole start sequence succeeds, so a failed start leaves the
	 * reported state unchanged.
	 */
	private boolean started;
	

	/**
	 * Rebuilt on every start; stopFc reads it as it is, so it must already be filled in.
	 */
	private Properties serverConfig;
	
	
	public User getUser() {
		return myUser;
	}
	

	//initialize the server configuration
	private void initServerConfig() throws NoSuchInterfaceException, AdminException, NoSuchAttributeException
	{
		serverConfig = new Properties();
		Component server =  getServerComponent();
		String serverHost = FractalUtil.getGenericAttributeController(server).getAttribute("host");
		
		// Keeps only the text before the first underscore, so a host attribute of "nodeA_2"
		// connects to "nodeA".
		if(serverHost.contains("_"))
			serverHost = serverHost.split("_")[0];
			
		serverConfig.put("hostName",serverHost);	
		// The port is PORT_NUMBER_START plus the sid, so sid "3" gives PORT_NUMBER_START + 3. It
		// is stored as an Integer, which Properties.getProperty does not return, so the connect
		// code recomputes it from sid.
		serverConfig.put("port",PORT_NUMBER_START+ Integer.parseInt(FractalUtil.getGenericAttributeController(server).getAttribute("sid")));
		serverConfig.put("sid",FractalUtil.getGenericAttributeController(server).getAttribute("sid"));
		serverConfig.put("userAdmin",FractalUtil.getGenericAttributeController(server).getAttribute("userAdmin"));
		serverConfig.put("passAdmin",FractalUtil.getGenericAttributeController(server).getAttribute("passAdmin"));			
		
	}
	


	

	
	//################################ FRACTAL -- BEGIN
	
	// BINDINGCONTROLLER INTERFACE --------------------------------------------

	public void bindFc(String itfName, Object itfValue)
	throws NoSuchInterfaceException, IllegalBindingException,
	IllegalLifeCycleException {
		if (itfName.equals("component")) {
			myself = (Component) itfValue;
		}
		else throw new NoSuchInterfaceException(itfName);
	}

	/**
	 * Always returns an empty array, even though "component" is accepted by bindFc and lookupFc.
	 */
	public String[] listFc() {
		Set<String> keys = new HashSet<String>();
		return keys.toArray(new String[keys.size()]);
	}

	public Object lookupFc(String itfName) throws NoSuchInterfaceException {
		if (itfName.equals("component")) {
			return myself;
		}
		else throw new NoSuchInterfaceException(itfName);
	}

	public void unbindFc(String itfName) throws NoSuchInterfaceException,
	IllegalBindingException, IllegalLifeCycleException {
		if (itfName.equals("component")) {
			myself = null;
		}
		else throw new NoSuchInterfaceException(itfName);
	}

	
	//GENERICATTRIBUTECONTROLLER INTERFACE ------------------------------------
	
	public String getAttribute(String attName) throws NoSuchAttributeException {
		
		// Only "name" and "pass" are known; any other name falls through to the exception.
		if(attName.equals("name"))
			return name;
		else if(attName.equals("pass"))
			return pass;
					
		// The exception carries an empty message, so the rejected name is not reported.
		throw new NoSuchAttributeException("");
	}

	public String[] listFcAtt() {		
		return listAtt;
	}

	public void setAttribute(String attName, String attValue) throws NoSuchAttributeException {
			
		if(attName.equals("name"))
			name = attValue;
		else if(attName.equals("pass"))
			pass = attValue;	
		else
			throw new NoSuchAttributeException("");
		
	}
	
	
	// LIFECYCLECONTROLLER INTERFACE ------------------------------------------------
	
	  public String getFcState() {
	    return started ? LifeCycleController.STARTED : LifeCycleController.STOPPED;
	  }

	  public void startFc()
	  throws 
	  	IllegalLifeCycleException
	  {
		    
		  try {
			  
			  // Called on each start so that the current host, sid and admin attributes of the
			  // server component are used.
			  initServerConfig();
			  /**
			   * Connection to the joram server
			   */
			  TopicConnectionFactory con = TopicTcpConnectionFactory.create(
				        serverConfig.getProperty("hostName"),
				        PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));
				// Logs in with the admin user and password copied from the server component's
				// attributes.
				AdminModule.connect(con, serverConfig.getProperty("userAdmin"), serverConfig.getProperty("passAdmin"));
	  			  
	  		  
	  		//create user
	  		myUser = User.create(
	  				name,pass,Integer.parseInt(serverConfig.getProperty("sid")));
	  		
	  		
	  		// Prints the Fractal name of this component, which may differ from the Joram user
	  		// name.
	  		System.out.println("User "+Fractal.getNameController(myself).getFcName()+" created");
	  			  		
	  		/**
	  		 * Disconnection to Joram server
	  		 */
	  		AdminModule.disconnect();
	  		
	  		started = true;
			
		} catch (Exception e) {
			// On any failure the stack trace is printed, the admin session is closed and only a
			// generic IllegalLifeCycleException is thrown, without the original cause.
			e.printStackTrace();
			AdminModule.disconnect();
			throw new IllegalLifeCycleException("Error while starting the service");
		}
	        
	  }

	  public void stopFc() throws IllegalLifeCycleException {
		  
		  try {
			  /**
			   * Connection to the joram server
			   */
			  TopicConnectionFactory con = TopicTcpConnectionFactory.create(
				        serverConfig.getProperty("hostName"),
				        PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));
				// Uses the configuration from the last start, so a stop without a prior start
				// fails and is reported as an IllegalLifeCycleException.
				AdminModule.connect(con, serverConfig.getProperty("userAdmin"), serverConfig.getProperty("passAdmin"));
	  			  
	  			  		

	  		//delete user
	  		myUser.delete();
	  		
	  		/**
	  		 * Disconnection to Joram server
	  		 */
	  		AdminModule.disconnect();
	  		
			// Cleared only after the deletion and disconnect succeed; on failure the component
			// still reports STARTED.
			started = false;
	    		
		} catch (Exception e) {
			e.printStackTrace();
			AdminModule.disconnect();
			throw new IllegalLifeCycleException("Error while stopping the service");
		}
		
	  }
	





	

	


	
	//################################ FRACTAL -- END

}
