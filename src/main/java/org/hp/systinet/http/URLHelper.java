package org.hp.systinet.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * URL utilities.
 */
public final class URLHelper {

    private URLHelper() {
    }

    /**
     * Masks the password of a URL's user-info.
     *
     * @param url URL
     * @return the URL with <code>***</code> for its password, or the URL as it is without one
     */
    public static String hidePassword(String url) {
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        start += 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        int at = url.lastIndexOf('@', end - 1);
        int colon = url.indexOf(':', start);
        if (at < start || colon < 0 || colon > at) {
            return url;
        }
        return url.substring(0, colon + 1) + "***" + url.substring(at);
    }

    /**
     * Adds the parameters of a raw query string to a map; the values of a repeated name are kept
     * in order, and a name without <code>=</code> gets the empty value.
     *
     * @param params map of parameter names to their values
     * @param query query string, URL encoded in UTF-8
     */
    public static void parseQuery(Map<String, List<String>> params, String query) {
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }
    }

    /**
     * Converts a parameter map to the form of the servlet API.
     *
     * @param params map of parameter names to their values
     * @return map of parameter names to value arrays
     */
    public static Map<String, String[]> convertParameterMap(Map<String, List<String>> params) {
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
