package com.obvefen.net.s2s;

/**
 * Contract for objects that want to transform their structure into
 * a url parameter list, where the keys are the names of the
 * parameters and their values the string representation of the value.
 */
public interface ParamsProvider {
    /**
     * Create a url parameter list that can be appended after the ? to a url
     *
     * @return formatted url parameter list
     */
    public String toParams();
}
