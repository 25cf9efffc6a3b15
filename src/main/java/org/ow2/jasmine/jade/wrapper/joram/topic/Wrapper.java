/*
 * Manages one Joram topic as a Fractal component that can be linked under a parent topic. startFc
 * fills serverConfig from the component returned by getServerComponent, creates the topic in Joram
 * and applies reader and writer rights. Binding the "parent" interface stores parentRef and,
 * through bindParentJoram, sets the Joram parent and registers this topic in the parent's childRef
 * table with setChildInHierarchy. The Joram calls in bindParentJoram need serverConfig and myTopic
 * from startFc. stopFc reverses the links: it unbinds its own parent, asks each registered child
 * to drop its parent, deletes the topic and removes the optional JNDI entry.
 */
package org.ow2.jasmine.jade.wrapper.joram.topic;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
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
import org.objectweb.joram.client.jms.Topic;
import org.objectweb.joram.client.jms.admin.AdminException;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.TopicTcpConnectionFactory;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.resources.joram.JndiInterface;
import org.ow2.jasmine.jade.resources.joram.TopicInterface;
import org.ow2.jasmine.jade.wrapper.joram.WrapperUtil;

/**
 * Wrapper for topics
 *
 */
public class Wrapper extends WrapperUtil implements TopicInterface, BindingController, GenericAttributeController, LifeCycleController{

  /** List of the component attributes */
  private String[] listAtt = {"readers", "writers", "jndi"};
  /** Topic object */
  private Topic myTopic;

  /** Reference to a parent topic */
  private TopicInterface parentRef = null;

  /** Reference to its children */
  private Hashtable<String, TopicInterface> childRef = new Hashtable<String, TopicInterface>();

  /** Name of the parent client interface */
  private final String PARENT_PREFIX = "parent";

  /** Configuration of the server */
  private Properties serverConfig;

  /** Attributes */
  private String writers = "";
  /**
   * Readers and writers use the same whitespace-separated format as the queue wrapper, with "all"
   * meaning free access.
   */
  private String readers = "";
  /**
   * Only "yes" enables JNDI binding in setProperties and unbinding in stopFc.
   */
  private String jndi = "no";

  /** Is the topic started? */
  private boolean started;

  /** Jndi context **/
  private Context context;

  /**
   * Initialize the Jndi context from the props contained in the JndiInterface binded to the server host. 
   */
  private void initializeContext(){
    JndiInterface jndiItf = null;
    try {
      jndiItf= (JndiInterface) Fractal.getBindingController(getServerComponent()).
      lookupFc("jndi");
    } catch (NoSuchInterfaceException e1) {
      e1.printStackTrace();
    } catch (AdminException e1) {
      e1.printStackTrace();
    }
    // A failed lookup of the "jndi" interface is only printed, so jndiItf may still be null when
    // its host and port are read here.
    System.out.println("JNDI: Host "+jndiItf.getHost()+" Port "+jndiItf.getPort());
    Properties jndiprops = new Properties();
    jndiprops.setProperty("java.naming.factory.initial",
    "fr.dyade.aaa.jndi2.client.NamingContextFactory");
    jndiprops.setProperty("java.naming.factory.host", jndiItf.getHost());
    jndiprops.setProperty("java.naming.factory.port", jndiItf.getPort());
    // The loader swap lets InitialContext find the naming factory class; the old loader is
    // restored after both success and a printed NamingException.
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
   * Get the topic instance
   * @return the topic instance
   */
  public Topic getTopic(){
    // Null until startFc succeeds and after stopFc succeeds; a child's bindParentJoram reads it
    // from its parent.
    return myTopic;
  }

  /**
   * Set the access rights of the topic
   * @throws Exception
   */
  private void setAccessRights() throws Exception {
    // Each name other than "all" is resolved through getUserInterfaceFromName; startFc calls this
    // while the admin connection is open.
    StringTokenizer st = new StringTokenizer(writers);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (token.equals("all"))
        myTopic.setFreeWriting();
      else{
        myTopic.setWriter(getUserInterfaceFromName(token).getUser());
      }
    }

    st = new StringTokenizer(readers);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (token.equals("all"))
        myTopic.setFreeReading();
      else{
        myTopic.setReader(getUserInterfaceFromName(token).getUser());
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see org.ow2.jasmine.jade.resources.joram.TopicInterface#setProperties()
   */
  public void setProperties() throws JadeException {
    // Binding failures are only printed, so setProperties returns normally even when the topic was
    // not bound.
    if (jndi.equals("yes")){
      initializeContext();
      try {
        context.bind(Fractal.getNameController(myself).getFcName(), myTopic);
      } catch (NamingException e) {
        e.printStackTrace();
      } catch (NoSuchInterfaceException e) {
        e.printStackTrace();
      }	
    }
  }

  /**
   * Bind the parent reference to the parent topic in Joram
   * @throws JadeException
   */
  private void bindParentJoram() throws JadeException{
    // Does nothing while no parent is bound.
    if (parentRef != null){
      try {
        // Admin connection
        TopicConnectionFactory con = TopicTcpConnectionFactory.create(serverConfig.getProperty("hostName"),
            PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));
        AdminModule.connect(con, 
            serverConfig.getProperty("userAdmin"),
            serverConfig.getProperty("passAdmin"));
        
        myTopic.setParent(parentRef.getTopic());

        System.out.println("Parent "+parentRef.getTopic().getName()+" setted for "+Fractal.getNameController(myself).getFcName()+ " in startParent");
        // Registers this component's "topic" interface in the parent's child table under this
        // topic's Fractal name; the parent's stopFc later walks that table to call unsetParent on
        // each child.
        parentRef.setChildInHierarchy(Fractal.getNameController(myself).getFcName(), (TopicInterface)myself.getFcInterface("topic"));
        
        // Deconnection from the Joram server
        AdminModule.disconnect();
      } catch (Exception e) {
        e.printStackTrace();
        AdminModule.disconnect();
        // The error message allows for either topic being null, for example when the parent has
        // not been started.
        Topic t = parentRef.getTopic();
        throw new JadeException("Unable to set the parent "+(t == null ? null : t.getName())+" for "+(myTopic == null ? null : myTopic.getName()), e);
      }
    }
  }

  /**
   * Unbind the parent reference from the parent topic in Joram
   * @throws JadeException
   */
  private void unbindParentJoram() throws JadeException{
    // Unlike bindParentJoram, this does not check parentRef; both callers clear parentRef first
    // and rely only on myTopic and serverConfig.
    try {
      // Admin connection
      TopicConnectionFactory con = TopicTcpConnectionFactory.create(serverConfig.getProperty("hostName"),
          PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));
      AdminModule.connect(con, 
          serverConfig.getProperty("userAdmin"),
          serverConfig.getProperty("passAdmin"));
      
      // Needs the admin connection opened just above; the connection is closed again before the
      // method returns.
      myTopic.unsetParent();

      // Deconnection from the Joram server
      AdminModule.disconnect();
      System.out.println(Fractal.getNameController(myself).getFcName()+" has removed its parent (Joram level)");
    } catch (Exception e) {
      e.printStackTrace();
      AdminModule.disconnect();
      throw new JadeException("Unable to remove the parent");
    }
  }

  /**
   * InitServerConfig
   * @throws NoSuchInterfaceException
   * @throws AdminException
   * @throws NoSuchAttributeException
   */
  private void initServerConfig() throws NoSuchInterfaceException, AdminException, NoSuchAttributeException{
    // Host, port and credentials are derived as in the queue wrapper: the host is cut at its first
    // underscore, and the port is PORT_NUMBER_START plus the sid, stored as an Integer.
    serverConfig=new Properties();
    Component server=getServerComponent();
    String serverHost=FractalUtil.getGenericAttributeController(server).getAttribute("host");
    if (serverHost.contains("_"))
      serverHost = serverHost.split("_")[0];
    serverConfig.put("hostName",serverHost);
    serverConfig.put("port", PORT_NUMBER_START+Integer.parseInt(FractalUtil.getGenericAttributeController(server).getAttribute("sid")));
    serverConfig.put("sid", FractalUtil.getGenericAttributeController(server).getAttribute("sid"));
    serverConfig.put("userAdmin", FractalUtil.getGenericAttributeController(server).getAttribute("userAdmin"));
    serverConfig.put("passAdmin", FractalUtil.getGenericAttributeController(server).getAttribute("passAdmin"));
  }

  /**
   * The topic is created with no class name or properties. A failure here closes the admin
   * connection and is rethrown as IllegalLifeCycleException.
   */
  public void startFc() throws IllegalLifeCycleException {
    // startFc never calls bindParentJoram, so a parent bound before the start is not applied in
    // Joram by this method.
    try {
      initServerConfig();

      // Admin connection
      TopicConnectionFactory con = TopicTcpConnectionFactory.create(serverConfig.getProperty("hostName"),
          PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));
      AdminModule.connect(con, 
          serverConfig.getProperty("userAdmin"),
          serverConfig.getProperty("passAdmin"));

      // Creation of the topic in the Joram server
      myTopic = Topic.create(Integer.parseInt(serverConfig.getProperty("sid")),
          Fractal.getNameController(myself).getFcName());
      System.out.println("Topic "+Fractal.getNameController(myself).getFcName()+" created (Joram level)");

      // Setting the read and write rights
      setAccessRights();


      // Deconnection from the Joram server
      AdminModule.disconnect();		

      // Set only after creation and access rights succeeded.
      started = true;

    } catch (Exception e) {
      e.printStackTrace();
      AdminModule.disconnect();
      throw new IllegalLifeCycleException("Error while starting the service");
    }
  }

  /**
   * Order matters: the parent link and the child links are removed before the topic itself is
   * deleted.
   */
  public void stopFc() throws IllegalLifeCycleException {
    try {					
      System.out.println("Topic "+Fractal.getNameController(myself).getFcName()+" stopping");
      // Admin connection
      TopicConnectionFactory con = TopicTcpConnectionFactory.create(serverConfig.getProperty("hostName"),
          PORT_NUMBER_START+Integer.parseInt(serverConfig.getProperty("sid")));

      // Unbind the parent
      unbindFc("parent");
      
      // Unbind the children
      Enumeration<TopicInterface> children = childRef.elements();
      // The admin connection is opened only after this loop because unbindFc("parent") above runs
      // unbindParentJoram, which connects and disconnects on its own; connecting earlier would let
      // that disconnect close the connection. Entries stay in childRef here.
      while (children.hasMoreElements()){
        TopicInterface ti = children.nextElement();
        ti.unsetParent();
      }

      // Admin connection
      AdminModule.connect(con, 
          serverConfig.getProperty("userAdmin"),
          serverConfig.getProperty("passAdmin"));

      // Deletion of the topic in Joram
      myTopic.delete();

      // Deconnection from the Joram server
      AdminModule.disconnect();
      
      // Clean of Jndi context if used
      if (jndi.equals("yes")) {
        // Uses the context set up in setProperties.
        context.unbind(Fractal.getNameController(myself).getFcName());
        System.out.println("Topic "+Fractal.getNameController(myself).getFcName()+" unbinded from Jndi context");
      }
      // On failure, started, myTopic and the remaining links stay as they were.
      started = false;
    } catch (Exception e) {
      e.printStackTrace();
      AdminModule.disconnect();
      throw new IllegalLifeCycleException("Error while stopping the service");
    }
    // Cleared only when the steps above succeeded.
    myTopic = null;
  }

  /**
   * Called on each child by the parent's stopFc. It clears parentRef and unlinks in Joram, but
   * unlike unbindFc it does not call unsetChildInHierarchy on the parent.
   */
  public void unsetParent() {
    if (parentRef != null){
      try {
        // Topic removal
        parentRef = null;
        System.out.println(Fractal.getNameController(myself).getFcName()+" has unbound its parent (Fractal level)");
        try {
          unbindParentJoram();
        } catch (JadeException e) {
          e.printStackTrace();
        }
      } catch (NoSuchInterfaceException e1) {
        // If the name lookup fails, the exception is thrown before unbindParentJoram, so the Joram
        // link is left in place even though parentRef is already null.
        e1.printStackTrace();
      }
    }
  }

  // ////////////////////////////
  // Jade api
  // ////////////////////////////

  public String getAttribute(String name) throws NoSuchAttributeException {
    // Accepts only the three names in listAtt.
    if (name.equals("readers"))
      return readers;
    else if (name.equals("writers"))
      return writers;
    else if (name.equals("jndi"))
      return jndi;
    else
      throw new NoSuchAttributeException(name);
  }

  public String[] listFcAtt() {
    return listAtt;
  }

  public void setAttribute(String name, String value)
  throws NoSuchAttributeException {
    // Accepts any value, including an empty string.
    if (name.equals("readers"))
      readers = value;
    else if (name.equals("writers"))
      writers = value;
    else if (name.equals("jndi"))
      jndi = value;
    else
      throw new NoSuchAttributeException(name);

  }

  public void bindFc(String itfName, Object itfValue)
  throws NoSuchInterfaceException, IllegalBindingException,
  IllegalLifeCycleException {
    // Binding a parent tries the Joram link at once; failures are printed only, and parentRef
    // stays bound.
    if (itfName.equals("parent")){
      parentRef = (TopicInterface)itfValue;
      System.out.println("ParentRef binded for "+Fractal.getNameController(myself).getFcName());
      try {
        bindParentJoram();
      } catch (JadeException e) {
        e.printStackTrace();
      }
    }else if (itfName.equals("component")) {
      myself = (Component) itfValue;
    }else {
      throw new NoSuchInterfaceException(itfName);
    }
  }

  /**
   * Only "parent" is listed, although bindFc and lookupFc also accept "component".
   */
  public String[] listFc() {
    Set<String> keys = new HashSet<String>();
    keys.add("parent");
    return keys.toArray(new String[keys.size()]);
  }

  public Object lookupFc(String itfName) throws NoSuchInterfaceException {
    // Returns null for "parent" when no parent is bound.
    if (itfName.equals("parent"))
      return parentRef;
    else if (itfName.equals("component"))
      return myself;
    else
      throw new NoSuchInterfaceException(itfName);		
  }

  public void unbindFc(String itfName) throws NoSuchInterfaceException,
  IllegalBindingException, IllegalLifeCycleException {
    // Unbinding "parent" when none is bound does nothing. Otherwise the parent first drops this
    // topic from its child table, then the reference is cleared and the Joram link is removed.
    if (itfName.equals("parent")){
      if(parentRef != null){
        parentRef.unsetChildInHierarchy(Fractal.getNameController(myself).getFcName());
        // Topic removal
        parentRef = null;
        System.out.println(Fractal.getNameController(myself).getFcName()+" has unbound its parent (Fractal level)");
        try {
          unbindParentJoram();
        } catch (JadeException e) {
          e.printStackTrace();
        }
      }
    }else if (itfName.equals("component")) {
      myself = null;
    }else {
      throw new NoSuchInterfaceException(itfName);
    }

  }

  /**
   * Keyed by topic name, so registering a name that is already present replaces the earlier
   * reference.
   */
  public void setChildInHierarchy(String topicName, TopicInterface ti) {
    childRef.put(topicName, ti);	
  }

  public void unsetChildInHierarchy(String topicName) {
    // Removing a name that is not present has no effect apart from the log line.
    childRef.remove(topicName);
    try {
      System.out.println(Fractal.getNameController(myself).getFcName()+" has removed "+topicName+" reference from its sons");
    } catch (NoSuchInterfaceException e) {
      e.printStackTrace();
    }

  }

  /**
   * Reflects only the started flag.
   */
  public String getFcState() {
    return started?"STARTED":"STOPPED";
  }

}
