package org.ow2.jasmine.jade.resources.joram;

/**
 * Where the JNDI server is reached. The port is a string too, as passed into the naming
 * properties.
 */
public interface JndiInterface {

	// Should return the JNDI host
	public String getHost();
	
	// should return the JNDI port
	public String getPort();
	
}
