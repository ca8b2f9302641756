package flashgateway.io;

import flashgateway.util.CaseInsensitiveMap;

/**
 * Stand-in for the Flash Remoting gateway's ActionScript object: its properties by name, whatever
 * their case.
 */
public class ASObject extends CaseInsensitiveMap {
	private static final long serialVersionUID = 1L;
}
