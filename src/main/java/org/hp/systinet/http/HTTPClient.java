package org.hp.systinet.http;

import com.hp.systinet.http.L10nHTTPClient;
import com.hp.systinet.security.credential.CrdStoreApi;
import com.hp.systinet.security.credential.Credential;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.http.local.LocalDeleteMethod;
import org.hp.systinet.http.local.LocalGetMethod;
import org.hp.systinet.http.local.LocalMethod;
import org.hp.systinet.http.local.LocalPostMethod;
import org.hp.systinet.http.local.LocalProxy;
import org.hp.systinet.http.local.LocalPutMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Connection to HTTP servers.
 * <p/>
 * This HTTP Client class wraps Jakarta Commons
 * <p/>
 * When executing multiple consequent requests to the same host, the same
 * connection pool and HTTP state should be used. To enable reuse of HTTP
 * connection, pass the connection pool as an argument into the <code>doXXX</code>
 * methods. To enable session (cookie) management in further requests, pass the
 * HTTP state.
 *
 */
public class HTTPClient {

    /**
     * Apache JCL Logger
     */
    private static final Log logger = LogFactory.getLog(HTTPClient.class);

    /*
     * Log for HTTP wire content.
     */
    private static final Log wire = LogFactory.getLog(HTTPClient.class.getName()
        + ".Wire");

    /*
     * Timing log (execution times)
     */
    private static final Log timing = LogFactory.getLog(HTTPClient.class
        .getName()
        + ".Timing");

    /**
     * HTTP connection manager to be reused
     */
    private static final HttpConnectionManager HTTP_MANAGER = new MultiThreadedHttpConnectionManager();

    /*
     * Configured URL redirections.
     */
    private static URLRedirectionEntry[] urlRedirections = new URLRedirectionEntry[0];

    /*
     * HTTP header User Agent.
     */
    private static Header userAgentHeader = new Header(
        HTTPConstants.Header.USER_AGENT, "HTTPClient/?.?");

    /**
     * Custom HTTP Status text for unknown codes.
     */
    private final static String HTTP_STATUS_TEXT_UNKNOWN = "Unknown status";

    
    /**
     * Flag if we have a proxy configured.
     */
    private static boolean proxyEnabled = false;
    
    /**
     * Credentials for proxy authentication
     */
    private static UsernamePasswordCredentials proxyCredentials;
    
    /**
     * Proxy host (machine name and port) 
     */
    private static ProxyHost proxyHost;
    
    /**
     * Hosts not using proxy.
     */
    private static Set<String> nonProxyHosts;

    /**
     * Credential store.
     */
    private static CrdStoreApi store = null;

    
    /**
     * Fetch the credential store.
     */
    private static void fetchCredentialStore() {
      // Resolved from the bean factory only when stored credentials are first needed.
      store = (CrdStoreApi)BeanFactoryHelper.getBean(CrdStoreApi.class);
    }

    /**
     * Sets HTTP proxy credentials.
     * @param proxyCredentials
     */
    public static void setProxyCredentials(UsernamePasswordCredentials proxyCredentials) {
      HTTPClient.proxyCredentials = proxyCredentials;
    }

    /**
     * Sets URL hosts to be excluded from using proxy.
     * @param nonProxyHosts
     */
    public static void setNonProxyHosts(String nonProxyHosts) {
      // Entries are separated by commas, with surrounding whitespace ignored and empty entries
      // skipped. For example " a.com , ,b.org " gives {a.com, b.org}. Each call replaces the whole
      // set.
      String trimmed = nonProxyHosts.trim();
      String[] hosts = trimmed.split("\\s*,\\s*");
      HTTPClient.nonProxyHosts = new HashSet<String>();
      for (String npHost : hosts) {
        if (!"".equals(npHost)) {
          HTTPClient.nonProxyHosts.add(npHost);
        }
      }
    }

    /**
     * Enables using proxy for HTTP communication.
     * @param proxyEnabled
     */
    public static void setProxyEnabled(boolean proxyEnabled) {
      HTTPClient.proxyEnabled = proxyEnabled;
    }
    
    /**
     * Sets the HTTP proxy where all request will go.
     * @param proxyHost
     */
    public static void setProxyHost(ProxyHost proxyHost) {
        HTTPClient.proxyHost = proxyHost;
    }
    
    /**
     * Only static methods; not instantiated.
     */
    private HTTPClient() {
    }

    /**
     * Setup default HTTP manager.
     *
     * @param maxConnectionsPerHost maximum number of the connections to one host
     * @param maxTotalConnections maximum number of total connections
     */
    public static void setDefaultManagerParameters(int maxConnectionsPerHost,
        int maxTotalConnections) {

        // parameters of the HTTP connection manager
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();

        // max number of connections per one host
        params.setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);

        // max total number of connections
        params.setMaxTotalConnections(maxTotalConnections);

        // A fresh params object replaces the manager's parameters, so settings other than these
        // two are not carried over.
        HTTP_MANAGER.setParams(params);
    }

    /**
     * Configuration of the URL redirections.
     *
     * @param urlRedirections array of base URL redirections
     */
    public static void setURLRedirections(URLRedirectionEntry[] urlRedirections) {
        // The array order is the matching priority used by getRedirectedURI.
        HTTPClient.urlRedirections = urlRedirections;
    }

    /**
     * Change the &quot;User-Agent&quot; http header.
     *
     * @param userAgent user agent string
     */
    public static void setUserAgent(String userAgent) {
        HTTPClient.userAgentHeader = new Header(HTTPConstants.Header.USER_AGENT,
            userAgent);
    }

    /**
     * Returns shared connection manager.
     *
     * @return manager
     */
    public static HttpConnectionManager getConnectionManager() {
        return HTTP_MANAGER;
    }


    /**
     * Executes HTTP GET request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @param proxy to perform the request with, use <code>null</code> for HTTP
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doGet(String url, CredentialsList credentials,
        Header[] headers, HttpState session, HttpConnectionManager pool, LocalProxy proxy)
        throws URISyntaxException, IOException, CredentialsException {
        // A non-null proxy selects the local variant, which is executed in-process through that
        // proxy.
        Class methodClass = proxy == null ? GetMethod.class : LocalGetMethod.class;
        return execute(url, methodClass, credentials, headers, null, session, pool, proxy);
    }

    /**
     * Executes HTTP GET request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doGet(String url, CredentialsList credentials,
        Header[] headers, HttpState session, HttpConnectionManager pool)
        throws URISyntaxException, IOException, CredentialsException {
      return doGet(url, credentials, headers, session, pool, null);
    }

    /**
     * Executes HTTP POST request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param entity data of the request
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @param proxy to perform the request with, use <code>null</code> for HTTP
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doPost(String url, CredentialsList credentials,
        RequestEntity entity, Header[] headers, HttpState session,
        HttpConnectionManager pool, LocalProxy proxy) throws URISyntaxException, IOException,
      CredentialsException {
      Class methodClass = proxy == null ? PostMethod.class : LocalPostMethod.class;
      return execute(url, methodClass, credentials, headers, entity, session, pool, proxy);
    }

    /**
     * Executes HTTP POST request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param entity data of the request
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doPost(String url, CredentialsList credentials,
        RequestEntity entity, Header[] headers, HttpState session,
        HttpConnectionManager pool) throws URISyntaxException, IOException,
      CredentialsException {
      return doPost(url, credentials, entity, headers, session, pool, null);
    }

    /**
     * Executes HTTP PUT request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param entity data of the request
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @param proxy to perform the request with, use <code>null</code> for HTTP
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doPut(String url, CredentialsList credentials,
        RequestEntity entity, Header[] headers, HttpState session,
        HttpConnectionManager pool, LocalProxy proxy) throws URISyntaxException, IOException,
      CredentialsException {
      Class methodClass = proxy == null ? PutMethod.class : LocalPutMethod.class;
      return execute(url, methodClass, credentials, headers, entity, session, pool, proxy);
    }

    /**
     * Executes HTTP PUT request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param entity data of the request
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doPut(String url, CredentialsList credentials,
        RequestEntity entity, Header[] headers, HttpState session,
        HttpConnectionManager pool) throws URISyntaxException, IOException,
      CredentialsException {
      return doPut(url, credentials, entity, headers, session, pool, null);
    }

    /**
     * DELETE method.
     * <p/>
     * Executes HTTP DELETE request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @param proxy to perform the request with, use <code>null</code> for HTTP
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doDelete(String url, CredentialsList credentials,
        Header[] headers, HttpState session, HttpConnectionManager pool, LocalProxy proxy)
        throws URISyntaxException, IOException, CredentialsException {

        Class methodClass = proxy == null ? DeleteMethod.class : LocalDeleteMethod.class;
        return execute(url, methodClass, credentials, headers, null, session,
            pool, proxy);
    }

    /**
     * DELETE method.
     * <p/>
     * Executes HTTP DELETE request.
     *
     * @param url request URL
     * @param credentials http credentials
     * @param headers http headers
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    public static HttpMethod doDelete(String url, CredentialsList credentials,
      Header[] headers, HttpState session, HttpConnectionManager pool)
      throws URISyntaxException, IOException, CredentialsException {
      return doDelete(url, credentials, headers, session, pool, null);
    }


    /**
     * Executes request.
     *
     * @param url request URL
     * @param methodClass HTTP method
     * @param credentials http credentials
     * @param headers http headers
     * @param entity data of the request
     * @param session connection session
     * @param pool connection manager (connection pool),
     *        use <code>null</code> for the default
     * @param proxy to perform the request with, use <code>null</code> for HTTP
     * @return HTTP method
     * @exception URISyntaxException URI syntax error
     * @exception IOException communication errors
     * @exception CredentialsException if credential errors occure
     */
    private static HttpMethod execute(String url, Class methodClass, CredentialsList credentials,
        Header[] headers, RequestEntity entity, HttpState session,
        HttpConnectionManager pool, LocalProxy proxy) throws URISyntaxException, IOException,
      CredentialsException {

      boolean isLocal = proxy != null;
      logger.debug(methodClass.getName() + " request to " + url);
        long time = timing.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // A local proxy runs the request in-process without an HttpClient, so no pool is used;
        // otherwise the shared manager is the default.
        if (isLocal) {
            // local proxy doesn't support connection pool
            pool = null;
        } else if (pool == null) {
            pool = HTTP_MANAGER;
        }
        HttpMethod method = null;
        try {
            
            HttpClient client = null;
            if (!isLocal) {
                // These parameters govern HttpClient's own redirect handling, allowing circular
                // redirects up to 20 hops; the 3xx codes below are also followed by this loop.
                HttpClientParams httpClientParams = new HttpClientParams();
                httpClientParams.setBooleanParameter(
                        HttpClientParams.ALLOW_CIRCULAR_REDIRECTS, true);
                httpClientParams.setIntParameter(
                        HttpClientParams.MAX_REDIRECTS,
                        20);
                
                client = new HttpClient(httpClientParams, pool);
                if (session != null) {
                    // Credentials left on a reused session are cleared so that only the
                    // credentials list below decides what is sent. Cookies in the session are
                    // kept.
                    session.clearCredentials();
                    client.setState(session);
                }
            }
          
            // The loop adds URI and stored credentials to this list as it goes.
            credentials = new CredentialsList(credentials);
            // null realms must match
            String realm = null;
            // number of retries after authorization failures
            int tryCount = 0;

            while (true) {
                logger.debug("   preparing request for " + url + ", realm '"
                    + realm + '\'');
                // Parsed again on every pass because a 401 or a redirect may have replaced url.
                URI uri = new URI(url).normalize();
                try {
                    // A failure to build credentials from the URI is ignored, and the request
                    // proceeds with the other credentials.
                    credentials.addCredentials(new BasicCredentials(uri));
                    logger.debug("      added credentials from URI");
                } catch (IllegalArgumentException e) {
                    // ignore
                }
                // Address redirection changes only the address actually connected to. url stays as
                // given, because credential lookup and the 401 retry check are keyed on it.
                String connectURL = url;

                URI redirectedUri = getRedirectedURI(uri);
                if (redirectedUri != null) {
                    logger.debug("      hit address redirection, new URI: " + redirectedUri);
                    connectURL = redirectedUri.toString();
                }

              // Method specific construction.
              // Construction can throw exceptions, wrap it as IllegalArgumentException.
              try {
        	        // Every method class must have a public constructor taking the URL string. Any
        	        // reflection failure is rethrown as IllegalArgumentException with the original
        	        // as cause.
        	        method = (HttpMethod)methodClass.getConstructor(
        	            new Class[] {String.class}).newInstance(new Object[]{connectURL});
              } catch (Exception e) {
                  IllegalArgumentException iae = new IllegalArgumentException(e.toString());
                  iae.initCause(e);
                  throw iae;
              }

              method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

                // Set before the caller's headers, so a caller-supplied User-Agent replaces this
                // one.
                method.setRequestHeader(HTTPClient.userAgentHeader);

                // set additional headers
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        Header header = headers[i];
                        logger.debug("      set header " + header.getName()
                            + '=' + header.getValue());
                        method.setRequestHeader(header);
                    }
                }

                // set content (data)
                if (entity != null) {
                    logger.debug("      set entity (data)");
                    ((EntityEnclosingMethod) method).setRequestEntity(entity);
                }

                // apply credentials (stored or provided) for the URL and
                // the realm
                Credentials c = credentials.getCredentials(url, realm);
                if (c != null) {
                    logger.debug("      apply credentials " + c);
                    // In local mode client is null here.
                    c.apply(client, method, realm);
                }

                logger.debug("   -- executing method");

                if (isLocal) {
                    executeLocalMethod(method, proxy);
                } else {
                  boolean isNonProxyHost = false;
                  if (proxyEnabled) {
                  /*
                   * Check if proxy host will be used, matching host name
                   * suffixes without wildcards.
                   */
                    String currHost = new String(method.getURI().getRawHost());
                    for (String npHost : nonProxyHosts) {
                      if (currHost.endsWith(npHost)) {
                        isNonProxyHost = true;
                        break;
                      }
                    }
                  }
 
                  if (proxyEnabled && !isNonProxyHost) {
                    /*
                     * Use proxy...
                     */
                    HostConfiguration hc = new HostConfiguration();
                    hc.setProxyHost(proxyHost);
                    // Proxy credentials are registered only for a non-blank user name;
                    // setProxyCredentials and setProxyHost must have been called first.
                    if (!proxyCredentials.getUserName().matches("^\\s*$")) {
                      // There has to be at least some user name
                      client.getState().setProxyCredentials (
                          new AuthScope(proxyHost.getHostName(), proxyHost.getPort()),
                          proxyCredentials
                          );
                    }
                    // The host configuration carries only the proxy; the target host is taken from
                    // the method's URI.
                    client.executeMethod(hc, method);
                  } else {
                    /*
                     * ... or just go to server
                     */
                    client.executeMethod(method);
                  }
                }
                logger.debug("   -> status: " + method.getStatusLine());

                int status = method.getStatusCode();

                // Authorization required and not yet tried with stored
                // credentials. Get the realm and provide the credentials
                // to next loop.
                if (status == HttpStatus.SC_UNAUTHORIZED) {
                    logger.debug("   -> unauthorized");

                    // obtain realm
                    String newRealm = method.getHostAuthState().getRealm();

                    // Adjust the URI as it could have changed during execution.
                    String newUrl = method.getURI().getEscapedURI();
                    // If the method still reports the URL it was built with, no internal redirect
                    // happened, so the caller's URL is kept. This matters when address redirection
                    // rewrote connectURL: credential lookup and the give-up comparison must keep
                    // using the original URL, not the rewritten one.
                    if (connectURL.equals(newUrl)) {
                        newUrl = url;
                    }

                    // if the realm or the URL is exactly the same then the user name/password
                    // were incorrect
                    method.releaseConnection();
                    // Gives up only when the retry would repeat the same input, meaning the same
                    // realm (both null or equal) and the same URL, and at least two authorized
                    // attempts have already been made. Sequence: tryCount 0 sends without a known
                    // realm; the first 401 supplies the realm and raises tryCount to 1. That
                    // attempt uses the provided credentials; a second 401 pulls stored credentials
                    // and raises it to 2. A third 401 with unchanged realm and URL throws.
                    if ((newRealm == realm
                        || (newRealm != null && realm != null && newRealm
                        .equals(realm)))
                        && newUrl.equals(url) && tryCount > 1) {
                        logger.debug("-> same input parameters, "
                            + "giving up with credentials error");
                        // No new credentials
                        throw new CredentialsException(uri, realm,
                            credentials.isEmpty() ?
                            CredentialsException.ErrorCode.NO_CREDENTIALS :
                            CredentialsException.ErrorCode.WRONG_CREDENTIALS);
                    }
                    url = newUrl;
                    realm = newRealm;

                    logger.debug("   -> retry");
                    // tryCount = 0 -> get initial info
                    // tryCount = 1 -> do first try with provided credentials
                    // tryCount > 1 -> try with credentials fetched from store
                    // try get stored credentials from store
                    if (tryCount > 0) {
                        // The store is looked up on the first retry that needs it; while the
                        // lookup yields null it is tried again on later retries.
                        if (store == null) {
                          fetchCredentialStore();
                        }
                        if (store != null) {
                            List<Credential> crds = store.getCredential(new URL(url));
                            // A null list means the store is disabled, while an empty list means
                            // nothing is stored for this URL. Only the first stored credential is
                            // used.
                            if (crds == null) {
                                throw new CredentialsException(
                                    uri,
                                    realm,
                                    CredentialsException.ErrorCode.CREDENTIAL_STORE_DISABLED);
                            }

                            if (crds.size() <= 0) {
                                throw new CredentialsException(
                                    uri,
                                    realm,
                                    CredentialsException.ErrorCode.NO_STORED_CREDENTIALS);
                            }

                            CredentialsList credList = new CredentialsList();
                            Credential credential = crds.get(0);
                            credList.addCredentials(new BasicCredentials(url,
                                credential.getUserName(), credential
                                    .getPassword()));
                            credentials.addCredentials(credList);
                        }
                    }
                    // Incremented even when no store is available, so the give-up check is still
                    // reached.
                    tryCount++;
                    continue;
                }
                if ((status == HttpStatus.SC_MOVED_PERMANENTLY)
                    || (status == HttpStatus.SC_TEMPORARY_REDIRECT)
                    || (status == HttpStatus.SC_SEE_OTHER)) {
                    // redirect - get a new location
                    Header locationHeader = method
                        .getResponseHeader(HTTPConstants.Header.LOCATION);
                    // Without a Location header the 3xx response is returned as the final result;
                    // it is not treated as a failure.
                    if (locationHeader == null) {
                        // got no location header to redirect to
                        break;
                    }
                    method.releaseConnection();
                    // Resolved against the URI the method really used, so a relative Location is
                    // taken relative to the address actually contacted. The result becomes the new
                    // url, and address redirection is applied to it again on the next pass.
                    url = URI.create(method.getURI().getEscapedURI()).resolve(
                        locationHeader.getValue()).toString();
                    // Only 303 switches to GET and drops the entity; 301 and 307 repeat the same
                    // method with the same entity. Dropping the entity matters because a GET
                    // method cannot carry one.
                    if (status == HttpStatus.SC_SEE_OTHER) {
                      // 303 redirect means POST -> GET
                      methodClass = isLocal ? LocalGetMethod.class : GetMethod.class;
                      entity = null;
                      logger.debug("      see other redirect (POST becomes GET)");
                    }
                    logger.debug("   -> redirect to " + url);
                } else {
                    // Any status of 400 or more, including a 401 loop that ends elsewhere, is
                    // turned into HTTPException. The finally block then releases the connection.
                    if (status >= 400) {
                        logger.debug("-> failed - HTTPException");
                        throw new HTTPException(method);
                    }
                    // final response received
                    break;
                }
            }
            logger.debug("-> OK");
            // Clearing method keeps the finally block from releasing the connection of the
            // returned method, so releasing it becomes the caller's job. On every exception path
            // the connection is released in finally.
            HttpMethod m = method;
            method = null;
            return m;
        } catch (ConnectException e) {
            // add the URL to connection errors
            ConnectException ce = new ConnectException(e.getMessage()
                + " (" + url + ')');
            ce.initCause(e);
            throw ce;
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
            // A start time of 0 means timing was disabled when the request began.
            if (time != 0) {
                time = System.currentTimeMillis() - time;
                timing.debug("execute [" + time + "ms]: " + methodClass.getName() + ' ' + url);
            }
        }
    }

    /**
     * Executes the request on the local method.
     *
     * @param method   method
     * @param proxy local proxy
     * @throws IOException if i/o error occures
     */
    private static void executeLocalMethod(HttpMethod method, LocalProxy proxy) throws IOException {
        MockHttpServletRequest mockRequest = new MockHttpServletRequest();
        MockHttpServletResponse mockResponse = new MockHttpServletResponse();

        // Set before prepareRequest, which logs it.
        mockRequest.setContextPath(proxy.getContextPath());
        // set header and other pieces from method to servlet request
        prepareRequest(method, mockRequest);

        // Only POST and PUT carry a body to the local proxy; any other method class fails with
        // IOException.
        if (method instanceof LocalPostMethod) {
            // prepare request content (body)
            prepareContent(mockRequest, (LocalPostMethod) method);
            proxy.doPost(mockRequest, mockResponse);
        } else if (method instanceof LocalPutMethod) {
            // prepare request content (body)
            prepareContent(mockRequest, (LocalPutMethod) method);
            proxy.doPut(mockRequest, mockResponse);
        } else if (method instanceof LocalGetMethod) {
            proxy.doGet(mockRequest, mockResponse);
        } else if (method instanceof LocalDeleteMethod) {
            proxy.doDelete(mockRequest, mockResponse);
        } else {
            logger.fatal("Unknown local method (" + method.getClass().getName() + ")");
            throw new IOException(new L10nHTTPClient("http.local.unknown-method")
                .arg(method.getClass().getName()).getString());
        }
        // set content (body), response code and other pieces from servlet response to method
        processResponse(mockResponse, method);
    }

    /**
     * Prepare local servlet request based on data from method. Sets all the
     * request headers, etc.
     *
     * @param method method
     * @param mockRequest request
     * @throws URIException if uri errors occured
     */
    private static void prepareRequest(HttpMethod method,
        MockHttpServletRequest mockRequest) throws URIException {
        org.apache.commons.httpclient.URI uri = method.getURI();

        // set basic request informations based on URI
        mockRequest.setScheme(uri.getScheme());
        mockRequest.setServerName(uri.getHost());
        mockRequest.setServerPort(uri.getPort());
        mockRequest.setRequestURI(uri.getPath());

        mockRequest.setMethod(method.getName());
        mockRequest.setQueryString(method.getQueryString());

        // parse query string
        if (method.getQueryString() != null) {
            Map<String, List<String>> paramMap = new HashMap<String, List<String>>();
            URLHelper.parseQuery(paramMap, method.getQueryString());
            mockRequest.setParameters(URLHelper.convertParameterMap(paramMap));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Scheme: " + uri.getScheme());
            logger.debug("Server name: " + uri.getHost());
            logger.debug("Server port: " + uri.getPort());
            logger.debug("Request URI: " + uri.getPath());
            logger.debug("Method: " + method.getName());
            logger.debug("Context path: " + mockRequest.getContextPath());
            logger.debug("Query string: " + mockRequest.getQueryString());
            logger.debug("Parameter map: " + mockRequest.getParameterMap());
        }

        // set request headers copying them from the method to the servlet request
        Header[] headers = method.getRequestHeaders();
        for (int i = 0; i < headers.length; i++) {
            HeaderElement[] elements = headers[i].getElements();
            for (int j = 0; j < elements.length; j++) {
                // Each header is split into elements and only each element's name is copied. For
                // example "Accept: text/xml;q=0.9, text/html" yields two values, "text/xml" and
                // "text/html", with parameters dropped.
                mockRequest.addHeader(headers[i].getName(), elements[j].getName());
            }
        }
    }

    /**
     * Sets headers and status code to local response received.
     *
     * @param mockResponse response
     * @param method method
     * @throws HttpException if errors occur
     */
    private static void processResponse(MockHttpServletResponse mockResponse,
        HttpMethod method) throws  HttpException {

        // response code and status text check
        int status = mockResponse.getStatus();
        String statusText = HttpStatus.getStatusText(status);
        if (statusText == null) {
            statusText = HTTP_STATUS_TEXT_UNKNOWN;
        }

        // The status line always claims HTTP/1.0; for example a 404 becomes "HTTP/1.0 404 Not
        // Found", and an unrecognised 499 becomes "HTTP/1.0 499 Unknown status".
        StatusLine statusLine = new StatusLine(HttpVersion.HTTP_1_0 + " " + status + " " + statusText);
        ((LocalMethod) method).setStatusLine(statusLine);

        // get method content from response content
        byte[] content = mockResponse.getContentAsByteArray();
        if (wire.isDebugEnabled()) {
            // Decoded with the platform default charset, for logging only.
            wire.debug("Response content: \n" + new String(content));
        }

        ((LocalMethod) method).setResponseBodyAsStream(new ByteArrayInputStream(content));

        // response content type, skipped when missing or empty
        String contentType = mockResponse.getContentType();
        if (contentType != null && contentType.length() != 0) {
            ((LocalMethod) method).setResponseHeader("Content-Type", contentType);
        }

        // copy all headers into the method
        Set headerNames = mockResponse.getHeaderNames();
        for (Iterator namesIter = headerNames.iterator(); namesIter.hasNext();) {
            String name = (String) namesIter.next();
            List headers = mockResponse.getHeaders(name);
            for (Iterator headersIter = headers.iterator(); headersIter.hasNext();) {
                ((LocalMethod) method).setResponseHeader(name, (String) headersIter.next());
            }
        }
    }

    /**
     * Reads request entity into byte array and sets it to the content of
     * the mock request.
     *
     * @param mockRequest local mock to copy entity to
     * @param method method containing the entity
     * @throws IOException if i/o errors occur
     */
    private static void prepareContent(MockHttpServletRequest mockRequest,
        EntityEnclosingMethod method) throws IOException {
        // gets byte data of the request
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RequestEntity requestEntity = method.getRequestEntity();
        // The whole entity is buffered in memory; the method must have a request entity set.
        requestEntity.writeRequest(baos);
        byte[] content = baos.toByteArray();

        if (wire.isDebugEnabled()) {
            wire.debug("Request content: \n" + new String(content));
        }

        // set request byte data
        mockRequest.setContent(content);
        mockRequest.setContentType(requestEntity.getContentType());
    }

    /**
     * Entries are tried in configured order and the first match wins; null means no redirection
     * applies.
     */
    public static URI getRedirectedURI(URI originalUri) throws URISyntaxException {
        for (int i = 0; i < urlRedirections.length; i++) {
            URLRedirectionEntry urlRedirection = urlRedirections[i];
            URI redirectedUri = urlRedirection.getRedirectedURI(originalUri);
            if (redirectedUri != null) {
                return redirectedUri;
            }
        }
        return null;
    }

    /**
     * Return port number, if not explicitly specified, the standard port for the URI scheme is provided.
     *
     * @param uri uri to analyze
     * @return port of <code>-1</code> if not give or unavailable for the scheme
     */
    static int getPort(URI uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }

        String scheme = uri.getScheme();
        if (HTTPConstants.SCHEME_HTTP.equals(scheme)) {
            return HTTPConstants.PORT_HTTP;
        }

        if (HTTPConstants.SCHEME_HTTPS.equals(scheme)) {
            return HTTPConstants.PORT_HTTPS;
        }

        return -1;
    }

    public static class URLRedirectionEntry {
        private String scheme;
        private String host;
        private int port;
        private String basePath;
        private int basePathLength;

        private String targetScheme;
        private String targetHost;
        private int targetPort;
        private String targetBasePath;

        public URLRedirectionEntry(String fromBase, String toBase) throws URISyntaxException {
            URI uri = new URI(fromBase);
            scheme = uri.getScheme();
            host = uri.getHost();
            port = uri.getPort();
            basePath = uri.getPath();

            if (!(HTTPConstants.SCHEME_HTTP.equals(scheme) || HTTPConstants.SCHEME_HTTPS.equals(scheme))) {
                throw new IllegalArgumentException(new L10nHTTPClient("http.url-redirection.wrong-scheme")
                    .arg(fromBase).getString());
            }

            if (host == null) {
                throw new IllegalArgumentException(new L10nHTTPClient("http.url-redirection.no-host")
                    .arg(fromBase).getString());
            }

            port = getPort(uri);

            if (basePath == null) {
                throw new IllegalArgumentException(new L10nHTTPClient("http.url-redirection.no-path")
                    .arg(fromBase).getString());
            }
            basePathLength = basePath.length();
            // Trailing slashes are stripped and basePathLength is kept equal to the stripped
            // length, since getRedirectedURI uses it as the split point. A base of "/" becomes ""
            // with length 0 and then matches every path on that host.
            while (basePath.endsWith("/")) {
                basePath = basePath.substring(0, --basePathLength);
            }

            uri = new URI(toBase);
            // A toBase without scheme or host keeps those of the fromBase. The target port is kept
            // as given; -1 when absent, in which case no port is written into the redirected URL.
            targetScheme = uri.getScheme() == null ? scheme : uri.getScheme();
            targetHost = uri.getHost() == null ? host : uri.getHost();
            targetPort = uri.getHost() == null ? port : uri.getPort();
            targetBasePath = uri.getPath();

            // scheme, host and port are optional for the toBase, check for path
            if (targetBasePath == null) {
                throw new IllegalArgumentException(new L10nHTTPClient("http.url-redirection.no-path")
                    .arg(toBase).getString());
            }
            // Stripped because the remaining path copied after it always starts with '/' or is
            // empty, so keeping the slash would double it.
            while (targetBasePath.endsWith("/")) {
                targetBasePath = targetBasePath.substring(0, targetBasePath.length() - 1);
            }
        }

        public URI getRedirectedURI(URI uri) throws URISyntaxException {

            // Scheme and host must match exactly, with case significant; the port is compared
            // after default-port normalisation.
            if (!(
                scheme.equals(uri.getScheme()) &&
                    host.equals(uri.getHost()) &&
                    (port == HTTPClient.getPort(uri))
            )) {
                return null;
            }

            String path = uri.getPath();
            if (path == null || !path.startsWith(basePath)) {
                return null;
            }

            // The match must end on a path segment boundary. With base "/app", "/app" and "/app/x"
            // match but "/application" does not.
            if (path.length() != basePathLength && path.charAt(basePathLength) != '/') {
                return null;
            }

            // we want everything from the original uri but path, which is altered and toBase
            StringBuffer sb = new StringBuffer(200);
            // Raw forms keep the original percent-encoding of the query and fragment.
            String q = uri.getRawQuery();
            String f = uri.getRawFragment();

            sb.append(targetScheme).append("://").append(targetHost);
            if (targetPort > 0) {
                sb.append(':').append(targetPort);
            }
            sb.append(targetBasePath).append(path.substring(basePathLength));
            if (q != null) {
                sb.append('?').append(q);
            }
            if (f != null) {
                sb.append('#').append(f);
            }

            return new URI(sb.toString());
        }
    }
}
