package com.hp.systinet.http;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Localized message of the HTTP client: a key of the bundle
 * <code>com.hp.systinet.http.HTTPClientMessages</code> whose pattern is filled with the
 * arguments in the order they are given.
 */
public class L10nHTTPClient {

    /**
     * Base name of the message bundle.
     */
    private static final String BUNDLE = "com.hp.systinet.http.HTTPClientMessages";

    /**
     * Message key.
     */
    private final String key;

    /**
     * Message arguments.
     */
    private final List<Object> args = new ArrayList<Object>();

    /**
     * Creates a message without arguments.
     *
     * @param key message key
     */
    public L10nHTTPClient(String key) {
        this.key = key;
    }

    /**
     * Creates a message with arguments.
     *
     * @param key message key
     * @param args message arguments
     */
    public L10nHTTPClient(String key, String[] args) {
        this(key);
        this.args.addAll(Arrays.asList(args));
    }

    /**
     * Appends a message argument.
     *
     * @param value argument
     * @return this message
     */
    public L10nHTTPClient arg(String value) {
        args.add(value);
        return this;
    }

    /**
     * Appends a number as a message argument.
     *
     * @param value argument
     * @return this message
     */
    public L10nHTTPClient arg(int value) {
        return arg(String.valueOf(value));
    }

    /**
     * Returns the localized message.
     *
     * @return message text
     */
    public String getString() {
        return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), args.toArray());
    }

    /**
     * Returns the localized message.
     *
     * @return message text
     */
    public String toString() {
        return getString();
    }
}
