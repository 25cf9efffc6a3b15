/*
 * Stand-in for the management platform's API, which no registry serves.
 */
package org.ow2.jasmine.jade.fractal.api.control;

import org.objectweb.fractal.api.control.AttributeController;

/**
 * Attributes read and written by name, as strings.
 */
public interface GenericAttributeController extends AttributeController {

	public String getAttribute(String name) throws NoSuchAttributeException;

	public void setAttribute(String name, String value) throws NoSuchAttributeException;

	public String[] listFcAtt();

}
