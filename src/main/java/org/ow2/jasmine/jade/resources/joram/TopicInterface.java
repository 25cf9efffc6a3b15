/*
 * Exposes a Joram topic, plus operations to apply its properties and to detach its parent or
 * attach and detach child topics by path.
 */
package org.ow2.jasmine.jade.resources.joram;

import org.objectweb.jasmine.jade.util.JadeException;
import org.objectweb.joram.client.jms.Topic;

public interface TopicInterface {

	public Topic getTopic();
	
	public void setProperties() throws JadeException;
	
	public void unsetParent();
	
	public void setChildInHierarchy(String path, TopicInterface child);
	
	public void unsetChildInHierarchy(String path);
	
}
