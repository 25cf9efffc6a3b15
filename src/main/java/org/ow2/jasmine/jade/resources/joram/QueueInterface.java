/*
 * Exposes a Joram queue, a step that applies its properties, and getMyServerSID.
 */
package org.ow2.jasmine.jade.resources.joram;

import org.objectweb.jasmine.jade.util.JadeException;
import org.objectweb.joram.client.jms.Queue;

public interface QueueInterface {
	
	public Queue getQueue();
	
	public void setProperties() throws JadeException;
	
	public String getMyServerSID();
	
}
