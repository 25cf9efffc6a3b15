/*
 * Stand-in for the management platform's Julia set-up, which no registry serves: the controller
 * behind "attribute-controller" in the descriptors of jade-julia.cfg.
 */
package org.ow2.jasmine.jade.fractal.julia;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.fractal.julia.Controller;
import org.objectweb.fractal.julia.InitializationContext;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;

/**
 * Hands on to a primitive's content; keeps a composite's attributes in a map.
 */
public class GenericAttributeControllerImpl implements Controller, GenericAttributeController {

	private GenericAttributeController content;

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public void initFcController(InitializationContext ic) {
		if (ic.content instanceof GenericAttributeController)
			content = (GenericAttributeController) ic.content;
	}

	public String getAttribute(String name) throws NoSuchAttributeException {
		if (content != null)
			return content.getAttribute(name);
		if (!attributes.containsKey(name))
			throw new NoSuchAttributeException(name);
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) throws NoSuchAttributeException {
		if (content != null)
			content.setAttribute(name, value);
		else
			attributes.put(name, value);
	}

	public String[] listFcAtt() {
		if (content != null)
			return content.listFcAtt();
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

}
