package com.welnonex.communication.pojos;

/**
 * The server's plain reply to a request that returns nothing but its success.
 */
public class ServerResponseResponse extends Pojo {
}
