/*
 * Stand-in for the management platform's API, which no registry serves.
 */
package org.ow2.jasmine.jade.fractal.util;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;

public class FractalUtil {

	/**
	 * Returns the component's "attribute-controller" interface.
	 */
	public static GenericAttributeController getGenericAttributeController(Component component)
			throws NoSuchInterfaceException {
		return (GenericAttributeController) component.getFcInterface("attribute-controller");
	}

}
