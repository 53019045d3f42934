package com.welnonex.communication.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base of every object sent to or read from the server as JSON. Fields the server adds that a
 * pojo does not hold are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Pojo {
}
