/*
 * Remote interface looked up over RMI as "JoramManager". Clients request a location, report the
 * location used, and remove their weights on close.
 */
package org.ow2.jasmine.jade.resources.joram;

import java.rmi.Remote;

public interface JoramOptimizationManager extends Remote{
	
	public String getLocation(String queue, int prodWeight, int consWeight) throws Exception;
	public void remove(String queue, String loc, int prodWeight, int consWeight) throws Exception;
	public void update(String queue, String oldLoc, String newLoc, int prodWeight, int consWeight) throws Exception;

}
