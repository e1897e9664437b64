package com.obnefen.eas.jacc;

import java.util.HashMap;
import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;

/**
 * Keeps the policy configurations of the JVM in memory, by context ID; ObnefenPolicyProvider
 * decides from those in service.
 */
public class ObnefenPolicyConfigurationFactory extends PolicyConfigurationFactory {

	static Map configurations = new HashMap();

	/**
	 * Returns the context's configuration in the open state, emptied when remove is true.
	 */
	public PolicyConfiguration getPolicyConfiguration(String contextID, boolean remove) {
		synchronized (configurations) {
			ObnefenPolicyConfiguration configuration = (ObnefenPolicyConfiguration) configurations.get(contextID);
			if (configuration == null || remove) {
				configuration = new ObnefenPolicyConfiguration(contextID);
				configurations.put(contextID, configuration);
			}
			configuration.state = ObnefenPolicyConfiguration.OPEN;
			return configuration;
		}
	}

	public boolean inService(String contextID) {
		return getInService(contextID) != null;
	}

	static ObnefenPolicyConfiguration getInService(String contextID) {
		synchronized (configurations) {
			ObnefenPolicyConfiguration configuration = (ObnefenPolicyConfiguration) configurations.get(contextID);
			return configuration != null && configuration.inService() ? configuration : null;
		}
	}
}
