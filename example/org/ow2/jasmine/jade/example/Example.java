/*
 * Does the management platform's part, which no registry serves: starts a Joram server and the
 * optimization manager stand-in on loopback, builds with Julia the architecture that the wrappers
 * query, and runs every job as the platform and a client of it would. The tests use its helpers.
 */
package org.ow2.jasmine.jade.example;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.factory.GenericFactory;
import org.objectweb.fractal.api.type.InterfaceType;
import org.objectweb.fractal.api.type.TypeFactory;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.joram.client.jms.ConnectionFactory;
import org.objectweb.joram.client.jms.Destination;
import org.objectweb.joram.client.jms.admin.OptimizedClusterConnectionFactory;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.optimization.JoramManager;
import org.ow2.jasmine.jade.resources.joram.ConnectionFactoryInterface;
import org.ow2.jasmine.jade.resources.joram.JndiInterface;
import org.ow2.jasmine.jade.resources.joram.QueueInterface;
import org.ow2.jasmine.jade.resources.joram.TopicInterface;
import org.ow2.jasmine.jade.resources.joram.UserInterface;

import fr.dyade.aaa.agent.AgentServer;

/**
 * Static helpers shared by run() and the tests. server() must run before serverItf, parentItf,
 * newComponent, user or factory, because only server() sets tf and gf.
 */
public class Example {

	/**
	 * The JNDI component gets this port as an attribute, and jndiContext() connects to the same
	 * port, so the two always agree.
	 */
	public static final String JNDI_PORT = "16400";

	/**
	 * Binds every server socket to the loopback address. A backlog of 0 makes ServerSocket use its
	 * default backlog. Both the registry and the exported manager listen through this factory.
	 */
	private static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

	/**
	 * Created on the first startManager call and reused afterwards. Creating a second registry on
	 * the same port in one JVM would throw.
	 */
	private static Registry registry;
	/**
	 * Null until server() boots Julia; gf below is the same.
	 */
	private static TypeFactory tf;
	private static GenericFactory gf;
	/**
	 * Cached JoramServer_0 composite, so every helper adds components to one shared server.
	 */
	private static Component server;

	/** Starts Joram server 0 in-process from example/a3servers.xml, its storage under target/ */
	public static void startJoram() throws Exception {
		// Must be set before init so the agent server reads its configuration from the example
		// directory.
		System.setProperty("fr.dyade.aaa.agent.A3CONF_DIR", "example");
		// The arguments are the server id, then the directory for its persistent storage.
		AgentServer.init(new String[] { "0", "target/s0" });
		AgentServer.start();
	}

	/** Binds a new manager choosing among the given locations as "JoramManager" in an RMI registry on localhost */
	public static JoramManager startManager(String... locations) throws Exception {
		// Set before exporting so the remote reference handed out names localhost.
		System.setProperty("java.rmi.server.hostname", "localhost");
		System.setProperty("registry.hostname", "localhost");
		// Registry.REGISTRY_PORT is 1099. The registry is only created when none exists yet, so
		// calling startManager repeatedly works.
		if (registry == null)
			registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT, null, LOOPBACK);
		JoramManager manager = new JoramManager(locations);
		// Port 0 exports on an anonymous port. rebind replaces any earlier binding, so the manager
		// from the latest call is the one clients reach.
		registry.rebind("JoramManager", UnicastRemoteObject.exportObject(manager, 0, null, LOOPBACK));
		return manager;
	}

	/**
	 * Builds, once, a domain composite holding a started JNDI component and the composite
	 * JoramServer_0, whose "jndi" client interface is bound to it; returns JoramServer_0.
	 */
	public static synchronized Component server() throws Exception {
		// Later calls skip the whole Julia bootstrap and return the same composite.
		if (server != null)
			return server;
		// Both properties must be in place before getBootstrapComponent, which reads them to pick
		// the provider and its configuration files.
		System.setProperty("fractal.provider", "org.objectweb.fractal.julia.Julia");
		System.setProperty("julia.config", "julia-bundled.cfg,jade-julia.cfg");
		Component boot = Fractal.getBootstrapComponent();
		tf = Fractal.getTypeFactory(boot);
		gf = Fractal.getGenericFactory(boot);
		// A parentless composite with no interfaces and no attributes. It only groups the JNDI
		// component and the server.
		Component domain = newComponent(null, "domain", null);
		Component jndi = newComponent(domain, "jndi", org.ow2.jasmine.jade.wrapper.jndi.Wrapper.class,
				serverItf("jndi", JndiInterface.class), "host", "localhost", "port", JNDI_PORT);
		// createFcItfType(name, signature, client=true, optional=false, collection=false): a
		// mandatory single client interface that must be bound before the server is used.
		server = newComponent(domain, "JoramServer_0", null,
				tf.createFcItfType("jndi", JndiInterface.class.getName(), true, false, false),
				"host", "localhost", "sid", "0", "userAdmin", "root", "passAdmin", "root");
		// Binds the server's client "jndi" to the JNDI component's server interface of the same
		// name.
		Fractal.getBindingController(server).bindFc("jndi", jndi.getFcInterface("jndi"));
		// Only the JNDI component is started here. The server composite and the children added
		// later are started by their callers.
		Fractal.getLifeCycleController(jndi).startFc();
		return server;
	}

	/**
	 * Creates a component named `name` in `parent` (a composite when `content` is null) and sets
	 * its attributes, given as name, value pairs.
	 */
	public static Component newComponent(Component parent, String name, Class<?> content, Object... typeAndAttributes) throws Exception {
		// The leading InterfaceType arguments form the component type and the rest are attribute
		// pairs. For example, (serverItf(...), parentItf(), "writers", "all") leaves i = 2, giving
		// two interface types and one pair.
		int i = 0;
		while (i < typeAndAttributes.length && typeAndAttributes[i] instanceof InterfaceType)
			i++;
		InterfaceType[] type = new InterfaceType[i];
		System.arraycopy(typeAndAttributes, 0, type, 0, i);
		// A null content makes a composite; otherwise the content class name becomes the
		// primitive's content descriptor.
		Component c = content == null ? gf.newFcInstance(tf.createFcType(type), "jadeComposite", null)
				: gf.newFcInstance(tf.createFcType(type), "jadePrimitive", content.getName());
		Fractal.getNameController(c).setFcName(name);
		GenericAttributeController attributes = FractalUtil.getGenericAttributeController(c);
		// Each pair is cast to String. An odd trailing count throws ArrayIndexOutOfBoundsException
		// after the earlier pairs have been set.
		for (; i < typeAndAttributes.length; i += 2)
			attributes.setAttribute((String) typeAndAttributes[i], (String) typeAndAttributes[i + 1]);
		// Attributes are set before the component joins its parent.
		if (parent != null)
			Fractal.getContentController(parent).addFcSubComponent(c);
		return c;
	}

	/** A user wrapper in JoramServer_0 */
	public static Component user(String name, String pass) throws Exception {
		// Returned unstarted; callers start it themselves.
		return newComponent(server(), name, org.ow2.jasmine.jade.wrapper.joram.user.Wrapper.class,
				serverItf("user", UserInterface.class), "name", name, "pass", pass);
	}

	/** A connection factory wrapper in JoramServer_0, bound in JNDI under its component name */
	public static Component factory(String name, String optimized) throws Exception {
		// optimized is passed through as a string such as "true" or "false".
		return newComponent(server(), name, org.ow2.jasmine.jade.wrapper.joram.connectionFactory.Wrapper.class,
				serverItf("connectionFactory", ConnectionFactoryInterface.class), "name", name, "optimized", optimized);
	}

	/**
	 * A mandatory, single server interface. It needs tf, so server() must have run first.
	 */
	public static InterfaceType serverItf(String name, Class<?> type) throws Exception {
		return tf.createFcItfType(name, type.getName(), false, false, false);
	}

	/** The optional client interface "parent" of a topic component */
	public static InterfaceType parentItf() throws Exception {
		// Client and optional, so a topic can be started without binding a parent.
		return tf.createFcItfType("parent", TopicInterface.class.getName(), true, true, false);
	}

	public static Context jndiContext() throws Exception {
		Properties props = new Properties();
		// The host and port match the attributes given to the JNDI component in server().
		props.setProperty(Context.INITIAL_CONTEXT_FACTORY, "fr.dyade.aaa.jndi2.client.NamingContextFactory");
		props.setProperty("java.naming.factory.host", "localhost");
		props.setProperty("java.naming.factory.port", JNDI_PORT);
		return new InitialContext(props);
	}

	/** Sets the cluster queue and the weights that the client extensions send to the manager */
	public static void setWeights(String clusterQueue, String prodWeight, String consWeight) {
		// These are JVM-wide system properties read by the client side. JoramTestCase clears them
		// before each test.
		System.setProperty("joram.clusterQueue", clusterQueue);
		System.setProperty("joram.prodWeight", prodWeight);
		System.setProperty("joram.consWeight", consWeight);
	}

	/** Sends `text` to `dest` and returns the text that `consumer` then receives, or null */
	public static String sendAndReceive(Session session, Destination dest, MessageConsumer consumer, String text) throws Exception {
		// Creates a new producer on every call.
		session.createProducer(dest).send(session.createTextMessage(text));
		// Waits at most 3000 ms; a null result means nothing arrived in that time. The cast
		// assumes a TextMessage.
		TextMessage received = (TextMessage) consumer.receive(3000);
		return received == null ? null : received.getText();
	}

	/**
	 * Any exception prints its trace and ends the JVM with status 1.
	 */
	public static void main(String[] args) {
		try {
			run();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void run() throws Exception {
		System.out.println("1. Starting Joram server 0");
		startJoram();
		System.out.println("2. Binding the optimization manager in the RMI registry on localhost");
		// The two names must match the cluster factory's location names added below.
		JoramManager manager = startManager("east", "west");

		System.out.println("3. Building the architecture");
		Component server = server();
		Component user = user("alice", "secret");
		// "jndi" is "yes" so the queue can be looked up below under its component name, "orders".
		Component queue = newComponent(server, "orders", org.ow2.jasmine.jade.wrapper.joram.queue.Wrapper.class,
				serverItf("queue", QueueInterface.class), "writers", "alice", "readers", "alice", "threshold", "5", "jndi", "yes");
		// Both topics carry the optional "parent" interface, so sport can be bound to news.
		Component news = newComponent(server, "news", org.ow2.jasmine.jade.wrapper.joram.topic.Wrapper.class,
				serverItf("topic", TopicInterface.class), parentItf(), "writers", "all", "readers", "all", "jndi", "yes");
		Component sport = newComponent(server, "sport", org.ow2.jasmine.jade.wrapper.joram.topic.Wrapper.class,
				serverItf("topic", TopicInterface.class), parentItf(), "writers", "all", "readers", "all", "jndi", "yes");
		Component factory = factory("cf", "true");

		System.out.println("4. Starting the components");
		// setProperties on each destination is called only after all components are started.
		for (Component c : new Component[] { user, queue, news, sport, factory })
			Fractal.getLifeCycleController(c).startFc();
		((QueueInterface) queue.getFcInterface("queue")).setProperties();
		((TopicInterface) news.getFcInterface("topic")).setProperties();
		((TopicInterface) sport.getFcInterface("topic")).setProperties();
		// Bound after both topics have started. From then on, a message sent to sport also reaches
		// consumers of news, which step 5 shows.
		Fractal.getBindingController(sport).bindFc("parent", news.getFcInterface("topic"));

		System.out.println("5. Using them as a client");
		Context ctx = jndiContext();
		ConnectionFactory cf = (ConnectionFactory) ctx.lookup("cf");
		Destination orders = (Destination) ctx.lookup("orders");
		Destination newsTopic = (Destination) ctx.lookup("news");
		Destination sportTopic = (Destination) ctx.lookup("sport");
		System.out.println("Looked up in JNDI: " + cf + ", " + orders + ", " + newsTopic + ", " + sportTopic);
		OptimizedClusterConnectionFactory cluster = new OptimizedClusterConnectionFactory();
		cluster.addConnectionFactory("east", cf);
		// "west" is a plain TCP factory to the same local server on port 16020. "east" is the
		// optimized factory taken from JNDI.
		cluster.addConnectionFactory("west", (ConnectionFactory) TcpConnectionFactory.create("localhost", 16020));
		// The manager adds prodWeight + consWeight = 3 at the location it chooses. A fresh manager
		// weighs both places at 0, so the tie goes to the first location, east.
		setWeights("orders", "2", "1");
		Connection cnx = cluster.createConnection("alice", "secret");
		// The client extension records the location it chose in the "location" system property.
		System.out.println("Connected at " + System.getProperty("location") + ", manager's weight there: "
				+ manager.getWeight("orders", System.getProperty("location")));
		Session session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);
		cnx.start();
		System.out.println("Received from orders: "
				+ sendAndReceive(session, orders, session.createConsumer(orders), "order 1"));
		System.out.println("Received on news from sport: "
				+ sendAndReceive(session, sportTopic, session.createConsumer(newsTopic), "goal"));
		cnx.close();
		// The close reports the removal, so east goes back from 3 to 0, as
		// optimizedClientReportsRemoveOnce expects for an optimized factory.
		System.out.println("Connection closed, manager's weight at east: " + manager.getWeight("orders", "east"));

		System.out.println("6. Unbinding sport's parent and stopping");
		// The parent is unbound before any topic stops.
		Fractal.getBindingController(sport).unbindFc("parent");
		for (Component c : new Component[] { sport, news, queue, user, factory }) {
			Fractal.getLifeCycleController(c).stopFc();
			System.out.println(Fractal.getNameController(c).getFcName() + " stopped");
		}
		// Unexporting the manager and the registry ends their RMI listeners, which would otherwise
		// keep the JVM alive.
		AgentServer.stop();
		UnicastRemoteObject.unexportObject(manager, true);
		UnicastRemoteObject.unexportObject(registry, true);
		System.out.println("Done");
	}

}
