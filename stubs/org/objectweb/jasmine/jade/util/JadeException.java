/*
 * Stand-in for the management platform's API, which no registry serves.
 */
package org.objectweb.jasmine.jade.util;

public class JadeException extends Exception {

	public JadeException(String message) {
		super(message);
	}

	public JadeException(String message, Throwable cause) {
		super(message, cause);
	}

}
