package com.meltatra.im.server;

/**
 * jabber:iq:agents requests are answered by the DiscoHandler; this handler only holds the place.
 */
public class AgentsHandler extends AbstractHandler {
}
