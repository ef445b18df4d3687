/*
 * Loads sso-config.properties once, when the class is initialised, and gives subclasses static
 * lookups by key.
 */
package com.lordanix.csso.agent.config;

import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseConfiguration {
	protected final static Log logger = LogFactory.getLog(BaseConfiguration.class);
	/**
	 * Built during class initialisation, so every lookup in this class and in Config shares this
	 * one instance.
	 */
	protected final static PropertiesConfiguration config = PropertiesFactory.getPropertiesConfiguration("sso-config.properties");
	
	public static File getFile(){
		return config.getFile();
	}
	protected static String getVal(String key){
		// A missing key yields an empty string rather than null.
		return getVal(key,"");
	}
	protected static String getVal(String key,String defaultValue){
		return config.getString(key, defaultValue);
	}
	protected static String[] getVals(String key){
		return config.getStringArray(key);
	}
}
