/*
 * Checks each job that the wrappers do by building components with the Example helpers, starting
 * them and using them as a JMS client. The client connects over TCP on port 16020 or through JNDI,
 * and each test then checks that the effect ends on stop or unbind. The Joram server and
 * JoramServer_0 live for the whole JVM, so every test uses its own component names. The manager
 * tests call startManager, which rebinds a fresh manager, and rely on JoramTestCase having cleared
 * the client properties.
 */
package org.ow2.jasmine.jade.wrapper.joram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.ow2.jasmine.jade.example.Example.*;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.Test;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.joram.client.jms.Queue;
import org.objectweb.joram.client.jms.Topic;
import org.objectweb.joram.client.jms.admin.OptimizedClusterConnectionFactory;
import org.ow2.jasmine.jade.optimization.JoramManager;
import org.ow2.jasmine.jade.resources.joram.ConnectionFactoryInterface;
import org.ow2.jasmine.jade.resources.joram.QueueInterface;
import org.ow2.jasmine.jade.resources.joram.TopicInterface;
import org.ow2.jasmine.jade.resources.joram.UserInterface;

/**
 * One test a job.
 */
public class JobsTest extends JoramTestCase {

	@Test
	public void userExistsWhileStarted() throws Exception {
		// A started user can connect; once stopped, connecting must throw JMSException.
		Component user = started(user("bob", "pw"));
		connect("bob", "pw").close();
		stop(user);
		try {
			connect("bob", "pw");
			fail("bob still connects");
		} catch (JMSException expected) {
		}
		// The user is added to JoramServer_1, whose admin port nothing listens on, so starting it
		// must fail without leaving an admin connection open.
		startFails(newComponent(unreachableServer(), "ghost", org.ow2.jasmine.jade.wrapper.joram.user.Wrapper.class,
				serverItf("user", UserInterface.class), "name", "ghost", "pass", "pw"));
	}

	@Test
	public void queueBoundAndUsableWhileStarted() throws Exception {
		started(user("carol", "pw"));
		Component queue = started(newComponent(server(), "carolQueue", org.ow2.jasmine.jade.wrapper.joram.queue.Wrapper.class,
				serverItf("queue", QueueInterface.class), "writers", "carol", "readers", "carol", "jndi", "yes"));
		((QueueInterface) queue.getFcInterface("queue")).setProperties();
		Context ctx = jndiContext();
		Queue q = (Queue) ctx.lookup("carolQueue");
		Connection cnx = connect("carol", "pw");
		Session session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertEquals("hello", sendAndReceive(session, q, session.createConsumer(q), "hello"));
		cnx.close();
		// Stopping must also remove the JNDI binding, so the next lookup throws
		// NameNotFoundException.
		stop(queue);
		try {
			ctx.lookup("carolQueue");
			fail("still bound");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void childTopicReachesParentWhileBound() throws Exception {
		Component parent = started(topic("parentTopic"));
		Component child = started(topic("childTopic"));
		// A topic that was never started still accepts a parent binding, which this line checks by
		// not throwing.
		Fractal.getBindingController(topic("notStartedChild")).bindFc("parent", parent.getFcInterface("topic"));
		Fractal.getBindingController(child).bindFc("parent", parent.getFcInterface("topic"));
		Topic parentTopic = ((TopicInterface) parent.getFcInterface("topic")).getTopic();
		Topic childTopic = ((TopicInterface) child.getFcInterface("topic")).getTopic();
		Connection cnx = connect("root", "root");
		Session session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);
		javax.jms.MessageConsumer consumer = session.createConsumer(parentTopic);
		// While the child is bound, the parent's consumer gets what is sent to the child.
		assertEquals("bound", sendAndReceive(session, childTopic, consumer, "bound"));
		Fractal.getBindingController(child).unbindFc("parent");
		// After unbinding, the 3-second wait returns null.
		assertNull(sendAndReceive(session, childTopic, consumer, "unbound"));
		cnx.close();
		stop(child);
		stop(parent);
	}

	@Test
	public void connectionFactoryBoundAndConnects() throws Exception {
		Component factory = started(factory("plainFactory", "false"));
		ConnectionFactory cf = (ConnectionFactory) jndiContext().lookup("plainFactory");
		// The JNDI object and the wrapper's factory are compared by toString.
		assertEquals(cf.toString(), ((ConnectionFactoryInterface) factory.getFcInterface("connectionFactory")).getConnectionFactory().toString());
		cf.createConnection("root", "root").close();
		startFails(newComponent(unreachableServer(), "downFactory", org.ow2.jasmine.jade.wrapper.joram.connectionFactory.Wrapper.class,
				serverItf("connectionFactory", ConnectionFactoryInterface.class), "name", "downFactory", "optimized", "false"));
	}

	@Test
	public void clusterFactoryConnectsWhereTheManagerChose() throws Exception {
		JoramManager manager = startManager("a", "b");
		// Places 5 + 0 = 5 at "a" beforehand. A client weighing 2 + 1 then finds a = 5 and b = 0,
		// so "b" is chosen and holds 3, even though "location" started as "a".
		manager.getLocation("cq", 5, 0);
		OptimizedClusterConnectionFactory cluster = plainCluster("a", "b");
		setWeights("cq", "2", "1");
		System.setProperty("location", "a");
		cluster.createConnection("root", "root").close();
		assertEquals("b", System.getProperty("location"));
		assertEquals(3, manager.getWeight("cq", "b"));
	}

	@Test
	public void optimizedClientReportsRemoveOnce() throws Exception {
		started(factory("optimizedFactory", "true"));
		// One location only, so the choice is always "here".
		JoramManager manager = startManager("here");
		OptimizedClusterConnectionFactory cluster = new OptimizedClusterConnectionFactory();
		cluster.addConnectionFactory("here", (org.objectweb.joram.client.jms.ConnectionFactory) jndiContext().lookup("optimizedFactory"));
		setWeights("cq2", "2", "1");
		Connection cnx = cluster.createConnection("root", "root");
		assertEquals(3, manager.getWeight("cq2", "here"));
		cnx.close();
		// Close must report the removal exactly once. 3 − 3 gives 0; a second report would give
		// −3.
		assertEquals(0, manager.getWeight("cq2", "here"));
	}

	/**
	 * No "jndi" attribute is given, so the test uses getTopic() instead of a lookup. The optional
	 * "parent" interface allows binding.
	 */
	static Component topic(String name) throws Exception {
		return newComponent(server(), name, org.ow2.jasmine.jade.wrapper.joram.topic.Wrapper.class,
				serverItf("topic", TopicInterface.class), parentItf(), "writers", "all", "readers", "all");
	}

}
