package com.welnonex.communication.pojos.getmetadata;

import com.welnonex.communication.pojos.Pojo;

/**
 * One configuration value the server sets for the app.
 */
public class GetAllConfigChangeResponseConfiguration extends Pojo {
	public String key;
	public String value;
}
