/*
 * Element kinds; WrapperUtil maps each to the component interface of the same name.
 */
package org.ow2.jasmine.jade.resources.joram;

public enum JoramElements {
	
	queue,
	topic,
	user
	
}
