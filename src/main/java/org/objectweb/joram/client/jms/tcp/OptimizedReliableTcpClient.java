/*
 * Client transport that, when closed, tells the remote optimization manager to drop this client's
 * producer and consumer weights for its location. It reads the same system properties and uses the
 * same RMI lookup as the cluster factory, then closes normally.
 */
package org.objectweb.joram.client.jms.tcp;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.ow2.jasmine.jade.resources.joram.JoramOptimizationManager;

public class OptimizedReliableTcpClient extends ReliableTcpClient {

	private JoramOptimizationManager manager = null;
	/**
	 * 2 means no removal is due. The constructor sets 1 and close resets it to 2, so removal runs
	 * at most once per client.
	 */
	private volatile int managerStatus = 2;

	
	public OptimizedReliableTcpClient() {
		managerStatus = 1;
	}

	@Override
	public synchronized void close() {
		if (managerStatus != 2){
			managerStatus = 2;
			String location = System.getProperty("location");
			String clusterQueue = System.getProperty("joram.clusterQueue");
			int prodWeight = 0, consWeight = 0;
			try{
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
				if (manager == null){
					// A failed lookup is ignored, so no removal is sent.
					try{
						String registryHost = System.getProperty("registry.hostname");
						Registry reg = LocateRegistry.getRegistry(registryHost);
						manager = (JoramOptimizationManager) reg.lookup("JoramManager");
					} catch(Exception e){
					}
				}
				if (manager != null){
					try {
						manager.remove(clusterQueue, location, prodWeight, consWeight);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.close();
	}
    
}
