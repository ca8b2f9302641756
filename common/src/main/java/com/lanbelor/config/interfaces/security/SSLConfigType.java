package com.lanbelor.config.interfaces.security;

/**
 * The side of a TLS connection that an SSL configuration is for.
 */
public enum SSLConfigType {
	Client, Server
}
