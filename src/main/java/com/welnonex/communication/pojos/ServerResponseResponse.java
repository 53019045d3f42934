package com.welnonex.communication.pojos;

/**
 * The server's plain answer to a request that returns no data.
 */
public class ServerResponseResponse extends Pojo {
}
