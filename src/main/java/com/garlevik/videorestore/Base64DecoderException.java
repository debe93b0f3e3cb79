/*
 * Checked exception that carries only a message, for failed Base64 decoding.
 */
package com.garlevik.videorestore;

public class Base64DecoderException extends Exception {
    private static final long serialVersionUID = 1;

    public Base64DecoderException(String s) {
        super(s);
    }
}
