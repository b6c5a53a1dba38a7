package com.sun.im.service;

/**
 * A group of principals.
 */
public interface CollaborationGroup extends CollaborationPrincipal {
}
