/*
 * Resolves the real factory class once, through Launcher.loadEASClass, when this class is
 * initialised. Each constructor call then creates a separate delegate instance. Both JACC factory
 * methods forward their arguments to that delegate unchanged.
 */
package com.obnefen.eas.jacc;

import com.obnefen.eas.launcher.Launcher;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;

public class PolicyConfigurationFactoryWrapper extends PolicyConfigurationFactory {
	static final String factoryClassName = "com.obnefen.eas.jacc.ObnefenPolicyConfigurationFactory";
	static final Class policyConfigurationFactoryClass = Launcher.loadEASClass(factoryClassName);
	PolicyConfigurationFactory delegate;

	public PolicyConfigurationFactoryWrapper() throws PolicyContextException {
		try {
			// Any exception from creating the instance is wrapped in PolicyContextException.
			// Callers therefore see only the checked JACC exception that this constructor
			// declares.
			delegate = (PolicyConfigurationFactory) policyConfigurationFactoryClass.newInstance();
		} catch (Exception ex) {
			throw new PolicyContextException("Could not instantiate " + factoryClassName, ex);
		}
	}

	public PolicyConfiguration getPolicyConfiguration( String contextID, boolean remove ) throws PolicyContextException {
		return delegate.getPolicyConfiguration(contextID, remove);
	}

	public boolean inService( String contextID ) throws PolicyContextException {
		return delegate.inService(contextID);
	}
}
