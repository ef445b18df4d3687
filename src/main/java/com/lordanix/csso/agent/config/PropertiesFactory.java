package com.lordanix.csso.agent.config;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class PropertiesFactory {

	/**
	 * Loads the named properties file from the classpath. A file that cannot be found or read
	 * stops the class that asked for it from initializing.
	 */
	public static PropertiesConfiguration getPropertiesConfiguration(String fileName) {
		try {
			return new PropertiesConfiguration(PropertiesFactory.class.getClassLoader().getResource(fileName));
		} catch (ConfigurationException e) {
			throw new IllegalStateException("cannot load " + fileName, e);
		}
	}
}
