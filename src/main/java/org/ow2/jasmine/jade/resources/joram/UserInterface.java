/*
 * Exposes a Joram admin User, which WrapperUtil finds by component name.
 */
package org.ow2.jasmine.jade.resources.joram;

import org.objectweb.joram.client.jms.admin.User;

public interface UserInterface {

	public User getUser();
	
}
