package com.welnonex.cache;

/**
 * The service's cache of objects read from the server; controllers check that it is there
 * before they rely on what was last read.
 */
public class ObjectsCache {
}
