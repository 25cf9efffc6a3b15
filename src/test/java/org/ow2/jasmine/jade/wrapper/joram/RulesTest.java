/*
 * Checks the rules the jobs depend on. Every wrapper rejects unknown attributes, an empty value
 * leaves a queue attribute unchanged, and a queue's writers must be known users or "all". The
 * cluster client consults the manager only when a cluster queue and non-zero weights are set. All
 * components go into the shared JoramServer_0 under distinct names.
 */
package org.ow2.jasmine.jade.wrapper.joram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.ow2.jasmine.jade.example.Example.*;

import javax.jms.Connection;
import javax.jms.Session;

import org.junit.Test;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.control.LifeCycleController;
import org.objectweb.fractal.julia.ComponentInterface;
import org.objectweb.joram.client.jms.Queue;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.resources.joram.QueueInterface;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends JoramTestCase {

	@Test
	public void attributes() throws Exception {
		Component queue = queue("thresholdQueue", "");
		for (Component c : new Component[] { user("attributeUser", "pw"), queue, JobsTest.topic("attributeTopic"),
				factory("attributeFactory", "false") }) {
			try {
				// Each of the four wrapper kinds must throw NoSuchAttributeException here.
				FractalUtil.getGenericAttributeController(c).setAttribute("unknown", "x");
				fail("unknown attribute set");
			} catch (NoSuchAttributeException expected) {
			}
		}
		GenericAttributeController attributes = FractalUtil.getGenericAttributeController(queue);
		attributes.setAttribute("threshold", "7");
		// An empty value must leave the threshold at 7.
		attributes.setAttribute("threshold", "");
		assertEquals("7", attributes.getAttribute("threshold"));
	}

	@Test
	public void queueWritersMustBeUsersOrAll() throws Exception {
		Component unknownWriter = queue("unknownWriterQueue", "nobody");
		// "nobody" is not a started user, so starting must fail.
		startFails(unknownWriter);
		// getFcItfImpl gives the content object behind the interface. The test expects it to
		// implement LifeCycleController and to stay STOPPED after the failed start.
		Object content = ((ComponentInterface) unknownWriter.getFcInterface("queue")).getFcItfImpl();
		assertEquals(LifeCycleController.STOPPED, ((LifeCycleController) content).getFcState());

		started(user("dave", "pw"));
		// "all" lets dave write even though he is not named as a writer.
		Queue open = ((QueueInterface) started(queue("openQueue", "all")).getFcInterface("queue")).getQueue();
		Connection cnx = connect("dave", "pw");
		Session session = cnx.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertEquals("free", sendAndReceive(session, open, session.createConsumer(open), "free"));
		cnx.close();
	}

	@Test
	public void managerConsultedOnlyWithClusterQueueAndWeight() throws Exception {
		// "b" is listed first, so a fresh manager would choose "b" on a tie. Staying at "a"
		// therefore shows the manager was not consulted.
		startManager("b", "a");
		System.setProperty("location", "a");
		plainCluster("a", "b").createConnection("root", "root").close();
		assertEquals("a", System.getProperty("location"));
		// Both weights are 0, so even with a cluster queue set the location must stay "a".
		setWeights("cq3", "0", "0");
		plainCluster("a", "b").createConnection("root", "root").close();
		assertEquals("a", System.getProperty("location"));
	}

	/**
	 * Readers are always "all", and no "jndi" attribute is given.
	 */
	private static Component queue(String name, String writers) throws Exception {
		return newComponent(server(), name, org.ow2.jasmine.jade.wrapper.joram.queue.Wrapper.class,
				serverItf("queue", QueueInterface.class), "writers", writers, "readers", "all");
	}

}
