/*
 * Stand-in for the management platform's JNDI component, which no registry serves. The naming
 * server itself is the Joram server's JndiServer service; this content only tells where it is.
 */
package org.ow2.jasmine.jade.wrapper.jndi;

import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.resources.joram.JndiInterface;

public class Wrapper implements JndiInterface, GenericAttributeController {

	private String host;
	private String port;

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getAttribute(String name) throws NoSuchAttributeException {
		if (name.equals("host"))
			return host;
		else if (name.equals("port"))
			return port;
		throw new NoSuchAttributeException(name);
	}

	public void setAttribute(String name, String value) throws NoSuchAttributeException {
		if (name.equals("host"))
			host = value;
		else if (name.equals("port"))
			port = value;
		else
			throw new NoSuchAttributeException(name);
	}

	public String[] listFcAtt() {
		return new String[] { "host", "port" };
	}

}
