/*
 * Stand-in for the management platform's API, which no registry serves.
 */
package org.ow2.jasmine.jade.fractal.api.control;

/**
 * Thrown for an attribute name that a component does not know.
 */
public class NoSuchAttributeException extends Exception {

	public NoSuchAttributeException(String name) {
		super(name);
	}

}
