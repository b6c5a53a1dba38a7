package com.meltatra.im.resource;

/**
 * VERSION is public and not final, so any code can reassign it.
 */
public class ClientResource
{
	  // Version number of the client
	  public static String VERSION = "3.0.1";
	 
}
