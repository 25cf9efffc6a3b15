/*
 * Stand-in for the management platform's optimization manager, which no registry serves.
 */
package org.ow2.jasmine.jade.optimization;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ow2.jasmine.jade.resources.joram.JoramOptimizationManager;

/**
 * Chooses, per cluster queue, the location with the lowest summed producer and consumer weight
 * (the first given on a tie) and keeps count of the weights placed at each location. The caller
 * exports it as an RMI remote object.
 */
public class JoramManager implements JoramOptimizationManager {

	private final String[] locations;

	/** Summed weights per queue, then per location */
	private final Map<String, Map<String, Integer>> weights = new HashMap<String, Map<String, Integer>>();

	public JoramManager(String... locations) {
		this.locations = locations;
	}

	public synchronized String getLocation(String queue, int prodWeight, int consWeight) {
		String best = locations[0];
		for (String loc : locations)
			if (getWeight(queue, loc) < getWeight(queue, best))
				best = loc;
		add(queue, best, prodWeight + consWeight);
		System.out.println("Manager: location " + best + " chosen for " + queue);
		return best;
	}

	public synchronized void remove(String queue, String loc, int prodWeight, int consWeight) {
		add(queue, loc, -(prodWeight + consWeight));
		System.out.println("Manager: weights removed from " + loc + " for " + queue);
	}

	public synchronized void update(String queue, String oldLoc, String newLoc, int prodWeight, int consWeight) {
		if (oldLoc != null)
			add(queue, oldLoc, -(prodWeight + consWeight));
		add(queue, newLoc, prodWeight + consWeight);
		System.out.println("Manager: weights moved from " + oldLoc + " to " + newLoc + " for " + queue);
	}

	/** The summed weights placed at a location for a queue */
	public synchronized int getWeight(String queue, String loc) {
		Map<String, Integer> byLoc = weights.get(queue);
		Integer w = byLoc == null ? null : byLoc.get(loc);
		return w == null ? 0 : w;
	}

	private void add(String queue, String loc, int weight) {
		Map<String, Integer> byLoc = weights.get(queue);
		if (byLoc == null)
			weights.put(queue, byLoc = new LinkedHashMap<String, Integer>());
		byLoc.put(loc, getWeight(queue, loc) + weight);
	}

}
