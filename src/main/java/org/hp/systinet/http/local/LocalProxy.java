/*
 * Servlet-style handlers for GET, DELETE, POST and PUT, each taking a request and response pair,
 * plus a context path getter.
 */
package org.hp.systinet.http.local;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LocalProxy {
    String getContextPath();

    void doGet(HttpServletRequest request, HttpServletResponse response);

    void doDelete(HttpServletRequest request, HttpServletResponse response);

    void doPost(HttpServletRequest request, HttpServletResponse response);

    void doPut(HttpServletRequest request, HttpServletResponse response);
}
