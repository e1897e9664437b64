package com.obnefen.eas.api.cluster;

/**
 * This interface represents a component responsible for routing remote calls
 * to the appropriate server instances in the cluster, based on a cluster
 * <code>URI</code> and a set of <code>CallProfile</code>.
 */
public interface CallRouter
{
	/**
	 *
	 * This method will select a <code>CallProfile</code> that matches
	 * the uri, originator criteria.
	 *
	 * @param originator Server asking for a profile
	 */
	public CallProfile selectProfile(String uri, CallProfile[] profiles, ServerInfo originator);
}
