package com.belnonex.iflow.server.impl.common;

/**
 * A String out-parameter: the callee fills it, the caller reads it with getString.
 */
public class StringWrapper {

    /**
     * Package-private, and null until setString is called.
     */
    String string;

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
