package org.ow2.jasmine.jade.wrapper.joram;

import javax.jms.Connection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;
import org.ow2.jasmine.jade.example.Example;
import org.ow2.jasmine.jade.resources.joram.UserInterface;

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

	protected static Component user(String name, String pass) throws Exception {
		return Example.newComponent(Example.server(), name, org.ow2.jasmine.jade.wrapper.joram.user.Wrapper.class,
				Example.serverItf("user", UserInterface.class), "name", name, "pass", pass);
	}

	protected static Connection connect(String name, String pass) throws Exception {
		Connection cnx = TcpConnectionFactory.create("localhost", 16020).createConnection(name, pass);
		cnx.start();
		return cnx;
	}

}
