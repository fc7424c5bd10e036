package com.facebook;

/**
 * Stand-in for the Facebook SDK's HTTP methods (a server that can't be had here).
 */
public enum HttpMethod {
	/**
	 * Lacks DELETE, which the SDK's enum has.
	 */
	GET, POST
}
