package org.hp.systinet.http;

/**
 * <em>HTTPConstants</em> defines some misceleanous HTTP constants.
 *
 */
public interface HTTPConstants {

    /**
     * HTTP Content Type constants.
     */
    interface ContentType {
        /**
         * <em>application/xml</em> content type.
         */
        String APPLICATION_XML = "application/xml";

        /**
         * <em>text/xml</em> content type.
         */
        String TEXT_XML = "text/xml";

        /**
         * <em>application/x-www-form-urlencoded</em> content type.
         */
        String APPLICATION_WWW_FORM_URLENCODED =
            "application/x-www-form-urlencoded";
    }

    /**
     * HTTP Header constants.
     */
    interface Header {
        /**
         * <em>Content-Type</em> HTTP Header.
         */
        String CONTENT_TYPE = "Content-Type";

        /**
         * <em>If-Modified-Since</em> HTTP Header.
         */
        String IF_MODIFIED_SINCE = "If-Modified-Since";

        /**
         * <em>Last-Modified</em> HTTP Header.
         */
        String LAST_MODIFIED = "Last-Modified";

        /**
         * <em>Location</em> HTTP Header.
         */
        String LOCATION = "Location";

        /**
         * <em>User-Agent</em> HTTP Header.
         */
        String USER_AGENT = "User-Agent";
    }

    /**
     * <em>HTTP</em> schema constant.
     */
    String SCHEME_HTTP = "http";

    /**
     * <em>HTTPs</em> schema constant.
     */
    String SCHEME_HTTPS = "https";

    /**
     * <em>HTTP</em> port.
     */
    int PORT_HTTP = 80;

    /**
     * <em>HTTPs</em> port.
     */
    int PORT_HTTPS = 443;

    /**
     * HTTP client request operation <em>no-cache</em>.
     */
    String NO_CACHE = "no-cache";
}
