/*
 * Base for API clients: holds a base URL kept without trailing slashes, a system name, an encoded
 * authorization string and a Jackson ObjectMapper set up in the constructor to bind fields
 * directly and skip unknown JSON properties.
 */
package com.calnemex.jackson.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class Root {

	/**
	 * One mapper per instance, handed out by getMapper.
	 */
	private final ObjectMapper MAPPER = new ObjectMapper();

	private String system;
	private final String apiURL;

	private String  fEncodedAuthorization;
	
	public String getEncodedAuthorization() {
		return fEncodedAuthorization;
	}

	public Root setEncodedAuthorization(String pEncodedAuthorization) {
		fEncodedAuthorization = pEncodedAuthorization;
		return this;
	}

	public String getSystemName() {
		return system;
	}

	public Root(String pApiURL, String pSystem) {
		super();
		system = pSystem;
		String fApiURL = pApiURL;
		// strip trailing slashes so paths can be appended with a single "/"
		while (fApiURL.endsWith("/")) {
			fApiURL = fApiURL.substring(0, fApiURL.length() - 1);
		}
		apiURL = fApiURL;

		this.configureMapper();
	}

	public Root configureMapper() {
		MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Turns off auto-detection for every accessor, then re-enables fields of any visibility,
		// so binding goes through fields, not getters or setters.
		MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		return this;
	}

	public URL getApiURL(String pPath) throws MalformedURLException {
		return new URL(apiURL + "/" + pPath);
	}
	
	public ObjectMapper getMapper() {
		return MAPPER;
	}
}
