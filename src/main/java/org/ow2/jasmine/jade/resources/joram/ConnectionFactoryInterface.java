/*
 * Exposes the JMS connection factory that a component provides.
 */
package org.ow2.jasmine.jade.resources.joram;

import javax.jms.ConnectionFactory;

public interface ConnectionFactoryInterface {
	
	public ConnectionFactory getConnectionFactory();
	
}
