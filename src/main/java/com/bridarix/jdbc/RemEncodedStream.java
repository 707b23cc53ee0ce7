package com.bridarix.jdbc;

/**
 * An EncodedDataStream that decodes after the given protocol version.
 */
public class RemEncodedStream extends EncodedDataStream {

    /**
     * The version is set at construction so that every later decode follows it.
     */
    public RemEncodedStream(int protocolVersion) {
        setProtocolVersion(protocolVersion);
    }
}
