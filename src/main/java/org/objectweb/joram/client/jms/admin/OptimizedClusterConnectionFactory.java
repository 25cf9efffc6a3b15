/*
 * Picks a clustered Joram connection factory, optionally steered by a remote optimization manager.
 * When the system properties name a cluster queue and give a positive producer or consumer weight,
 * a manager fetched over RMI proposes a location. That location is written to the "location"
 * property before the parent's selection runs. The key of the factory actually returned is then
 * written back to the property and reported to the manager.
 */
package org.objectweb.joram.client.jms.admin;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

import org.objectweb.joram.client.jms.ConnectionFactory;
import org.ow2.jasmine.jade.resources.joram.JoramOptimizationManager;

public class OptimizedClusterConnectionFactory extends ClusterConnectionFactory {

	
		private JoramOptimizationManager manager = null;

	
	    /**
	     * Creates the map on first use. A null location falls back to the factory's host, and an
	     * existing entry under the same location is replaced.
	     */
	    public void addConnectionFactory(String location, ConnectionFactory cf) {
	        if (cluster == null)
	            cluster = new Hashtable<String, ConnectionFactory>();

	        if (location == null)
	            location = cf.getParameters().getHost();

	        cluster.put(location, cf);
	        System.out.println("cluster connection factory: " + cluster);
	    }   
	    
	    @Override
	    protected ConnectionFactory getConnectionFactory() throws JMSException {
	        String location = System.getProperty("location");
	        String clusterQueue = System.getProperty("joram.clusterQueue");
	        int prodWeight = 0, consWeight = 0;
	        try{
	        	// A missing or non-numeric value makes parseInt throw, which gives weight 0; for
	        	// example "3" gives 3 and an absent property gives 0.
	        	prodWeight = Integer.parseInt(System.getProperty("joram.prodWeight"));
	        }catch(Exception e){
	        	prodWeight = 0;
	        }
	        try{
	        	consWeight = Integer.parseInt(System.getProperty("joram.consWeight"));
	        }catch(Exception e){
	        	consWeight = 0;
	        }
	        if ((clusterQueue != null) && (prodWeight > 0 || consWeight > 0)){
	        	// A failed lookup leaves manager null, so the next call tries again; a successful
	        	// one is reused.
	        	if (manager == null){
	        		try{
	        			String registryHost = System.getProperty("registry.hostname");
	                	Registry reg = LocateRegistry.getRegistry(registryHost);
	                	manager = (JoramOptimizationManager) reg.lookup("JoramManager");
	                	System.out.println("MANAGER: " + manager);
	        		} catch(Exception e){
	        			e.printStackTrace();
	        		}
	        	}
	        	if (manager != null){
	        		try{
	        			// If this call fails, location keeps the value read from the system
	        			// property.
	        			location = manager.getLocation(clusterQueue, prodWeight, consWeight);
	        		} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	        	}
	        }
	        // System.setProperty rejects a null value, hence the check.
	        if (location != null)
	            System.setProperty("location", location);
	        ConnectionFactory cf = super.getConnectionFactory();
	        Enumeration<String> keys = cluster.keys();
	        String loc = "";
	        while (keys.hasMoreElements()) {
	            loc = keys.nextElement();
	            // Reference comparison finds the key under which the returned factory is stored.
	            // With no match, "location" keeps the requested value and no update is sent.
	            if (cf == cluster.get(loc)) {
	                System.setProperty("location", loc);
	                if (manager != null){
	                	try {
							manager.update(clusterQueue, location, loc, prodWeight, consWeight);
						} catch (Exception e) {
							e.printStackTrace();
						}					
	                }
	                break;
	            }
	        }
	        return cf;
	    }
}
