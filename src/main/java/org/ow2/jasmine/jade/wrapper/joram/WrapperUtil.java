/*
 * Base for Jade component wrappers that walks the Fractal architecture with FScript queries,
 * starting from the bound component `myself`. Server components are the parent, or the parent and
 * its siblings, whose names start with "JoramServer_". A named element's interface is looked up
 * under each server in turn. All queries share one engine whose global variables are set again
 * before each run, and `myself` must be bound before any query.
 */
package org.ow2.jasmine.jade.wrapper.joram;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.Interface;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.objectweb.fractal.fscript.FScript;
import org.objectweb.fractal.fscript.FScriptEngine;
import org.objectweb.fractal.fscript.FScriptException;
import org.objectweb.fractal.fscript.model.Node;
import org.objectweb.fractal.fscript.model.fractal.ComponentNode;
import org.objectweb.fractal.fscript.model.fractal.InterfaceNode;
import org.objectweb.fractal.fscript.model.fractal.NodeFactory;
import org.objectweb.joram.client.jms.admin.AdminException;
import org.ow2.jasmine.jade.resources.joram.JoramElements;
import org.ow2.jasmine.jade.resources.joram.UserInterface;

public class WrapperUtil {
	protected Component myself;
	Component fscript;
	 FScriptEngine engine;
	 NodeFactory nf;
	
	/**
	 * Base TCP port; Wrapper adds the server's sid to it, so sid 3 gives port 16023.
	 */
	protected final int PORT_NUMBER_START = 16020;

	
	/**
	 * If engine creation fails, the error is printed and the engine fields stay null.
	 */
	public WrapperUtil(){
		 try {
			fscript = FScript.newEngine();
			engine = FScript.getFScriptEngine(fscript);
			nf = FScript.getNodeFactory(fscript);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private LinkedList<Component> getAllServers(){
		
		 ComponentNode node = nf.createComponentNode(myself);
	     LinkedList<Component> res = new LinkedList<Component>();
	     try {
	    	 engine.setGlobalVariable("myself", node);
	 		 // On a query error the returned list is empty, since nodes are only added after
	 		 // execute succeeds.
	 		 Set<Node> nodes = (Set<Node>) engine.execute("$myself/parent::*/sibling-or-self::*[starts-with(name(.), 'JoramServer_')]");
	 		for(Node serverNode : nodes){
	 			res.add(((ComponentNode) serverNode).getComponent());
	 		}
	 		return res;
	 		
	 	} catch (FScriptException e) {
	 		e.printStackTrace();
	 		return res;
		}
	        	   
	}
	
	protected  Component getServerComponent() throws NoSuchInterfaceException, AdminException{
		try{
			  ComponentNode node = nf.createComponentNode(myself);
		      engine.setGlobalVariable("myself", node);
		 	 // Only the first matching parent is returned, in the set's iteration order. No match
		 	 // gives null, and a query error becomes AdminException.
		 	 Set<Node> nodes = (Set<Node>) engine.execute("$myself/parent::*[starts-with(name(.), 'JoramServer_')]");
		 	 
		 	 for(Iterator<Node> iterator = nodes.iterator(); iterator.hasNext();) {
				 	return ((ComponentNode) iterator.next()).getComponent();
		 	 }
		 	return null;
	        	   
		 }
	 	 catch(FScriptException e) {
	 		 throw new AdminException("Unable to find the server wrapper");
	 	 }
		
	}
	
	protected UserInterface getUserInterfaceFromName(String name) throws Exception{
			
		return (UserInterface) getInterfaceInAllServers(JoramElements.user, name);
		
	}
	
	
	/**
	 * Servers are tried in list order and the first match wins. No match, including the case of no
	 * servers at all, ends in AdminException.
	 */
	protected Interface getInterfaceInAllServers(JoramElements itfType, String name) throws NoSuchInterfaceException, AdminException {
		Interface res = null;
		Iterator<Component> it = getAllServers().iterator();
		while(it.hasNext()){
			res = getInterfaceFromServerCompAndName(it.next(), name, itfType);
			if (res != null)
				return res;
		}
		throw new AdminException("Unable to find the component interface in domain");
	}
	
	private Interface getInterfaceFromServerCompAndName(Component server, String name, JoramElements itfType) throws NoSuchInterfaceException, AdminException {
		
			 engine.setGlobalVariable("name", name);
		     if (itfType == JoramElements.topic){
		    	 engine.setGlobalVariable("itf", "topic");
		     }
		     else if (itfType == JoramElements.queue){
		    	 engine.setGlobalVariable("itf", "queue");
		     }
		     else if (itfType == JoramElements.user){
		    	 engine.setGlobalVariable("itf", "user");
		     }
		     engine.setGlobalVariable("c", nf.createComponentNode(server));
		     Set<Node> res;
			try {
				// Selects the server's child component named by `name`, then that child's
				// interface named by `itf`. An empty result or a query error gives null, so the
				// caller moves on to the next server.
				res = (Set<Node>) engine.execute("$c/child::$name/interface::$itf");
				if (res.isEmpty()){
					return null;
				}
			     return ((InterfaceNode)(res.iterator().next())).getInterface();	
			} catch (FScriptException e) {
				e.printStackTrace();
				return null;
			}
	}

}
