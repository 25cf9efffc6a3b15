package org.ow2.jasmine.jade.wrapper.joram;

import static org.junit.Assert.fail;

import java.net.ConnectException;

import javax.jms.Connection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.joram.client.jms.ConnectionFactory;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.admin.OptimizedClusterConnectionFactory;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;
import org.ow2.jasmine.jade.example.Example;

/**
 * Starts one Joram server for the whole run and joins the components as the example does.
 */
public abstract class JoramTestCase {

	private static boolean joramStarted;

	@BeforeClass
	public static void startJoram() throws Exception {
		if (!joramStarted)
			Example.startJoram();
		joramStarted = true;
	}

	@Before
	public void clearClientProperties() {
		for (String p : new String[] { "location", "joram.clusterQueue", "joram.prodWeight", "joram.consWeight" })
			System.clearProperty(p);
	}

	protected static Component started(Component c) throws Exception {
		Fractal.getLifeCycleController(c).startFc();
		return c;
	}

	protected static void stop(Component c) throws Exception {
		Fractal.getLifeCycleController(c).stopFc();
	}

	/** Asserts that starting c fails and leaves no admin connection open */
	protected static void startFails(Component c) throws Exception {
		try {
			started(c);
			fail("started");
		} catch (IllegalLifeCycleException expected) {
		}
		try {
			AdminModule.getLocalServerId();
			fail("admin connection left open");
		} catch (ConnectException expected) {
		}
	}

	/** A server composite whose admin port, 16021, nothing listens on */
	protected static Component unreachableServer() throws Exception {
		return Example.newComponent(null, "JoramServer_1", null, "host", "localhost", "sid", "1", "userAdmin", "root", "passAdmin", "root");
	}

	/** A cluster factory with one plain TCP factory to this server at each location */
	protected static OptimizedClusterConnectionFactory plainCluster(String... locations) {
		OptimizedClusterConnectionFactory cluster = new OptimizedClusterConnectionFactory();
		for (String location : locations)
			cluster.addConnectionFactory(location, (ConnectionFactory) TcpConnectionFactory.create("localhost", 16020));
		return cluster;
	}

	protected static Connection connect(String name, String pass) throws Exception {
		Connection cnx = TcpConnectionFactory.create("localhost", 16020).createConnection(name, pass);
		cnx.start();
		return cnx;
	}

}
