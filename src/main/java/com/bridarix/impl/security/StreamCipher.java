package com.bridarix.impl.security;

/**
 * This is an empty interface that is used to designate ciphers that operate on streams.
 */
public interface StreamCipher extends Cipher  {
}
