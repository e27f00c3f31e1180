package org.hp.systinet.http;

import com.hp.systinet.configuration.ConfigurationFacade;
import com.hp.systinet.configuration.annotation.ConfigurationPropertyNameAware;
import com.hp.systinet.configuration.refresh.ConfigurationAbstractInternalRefreshable;
import com.hp.systinet.http.L10nHTTPClient;
import com.hp.systinet.lang.Executable;

import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Spring bean which initializes {@link HTTPClient}.
 */
public class HttpClientBean extends ConfigurationAbstractInternalRefreshable {
  private static final Log log = LogFactory.getLog(HttpClientBean.class);
  /**
   * Configuration property names. Each is attached to the matching field below through
   * ConfigurationPropertyNameAware.
   */
  public static final String MAX_CONNECTIONS_PER_HOST = "shared.http.connections.per.host";
  public static final String MAX_TOTAL_CONNECTIONS = "shared.http.total.connections";
  public static final String USER_AGENT = "shared.http.user.agent.identification";

  public static final String PROXY_ENABLED = "shared.http.client.proxy.enabled";

  public static final String NON_PROXY_HOSTS = "shared.http.client.proxy.nonproxyhosts";

  public static final String PROXY_HOST = "shared.http.client.proxy.host";

  public static final String PROXY_PORT = "shared.http.client.proxy.port";

  public static final String PROXY_USER = "shared.http.client.proxy.user";

  public static final String PROXY_PASS = "shared.http.client.proxy.password";

  /**
   * Setting of maximum number of HTTP connections per host. Default value is 2.
   */
  @ConfigurationPropertyNameAware(MAX_CONNECTIONS_PER_HOST)
  private volatile int maxConnectionsPerHost = 2;

  /**
   * Setting of total maximum number of HTTP connections to all hosts. Default value is 20.
   */
  @ConfigurationPropertyNameAware(MAX_TOTAL_CONNECTIONS)
  private volatile int maxConnectionsTotal = 20;

  /**
   * Identification string in User-Agent header.
   */
  @ConfigurationPropertyNameAware(USER_AGENT)
  private volatile String userAgent = null;

  /**
   * Enables / Disables usage of proxy.
   */
  @ConfigurationPropertyNameAware(PROXY_ENABLED)
  private volatile boolean proxyEnabled;

  /**
   * The proxy host.
   */
  private ProxyHost proxyHost;

  /**
   * The hostname on which the proxy will not be used.
   */
  @ConfigurationPropertyNameAware(NON_PROXY_HOSTS)
  private volatile String nonProxyHosts;

  /**
   * The proxy user to be used for authenticating proxy.
   */
  @ConfigurationPropertyNameAware(PROXY_USER)
  private volatile String proxyUser;

  /**
   * The proxy password to be used for authenticating proxy.
   */
  @ConfigurationPropertyNameAware(PROXY_PASS)
  private volatile String proxyPass;

  /**
   * The proxy host to be used.
   */
  @ConfigurationPropertyNameAware(PROXY_HOST)
  private volatile String proxyHostName;

  /**
   * The proxy port to be used.
   */
  @ConfigurationPropertyNameAware(PROXY_PORT)
  private volatile int proxyPort;

  /**
   * The proxy credentials to be used for authenticating proxy.
   */
  private UsernamePasswordCredentials proxyCredentials;

  /**
   * Only init() reads this, to load URL redirections. If it is null, init() skips redirections
   * instead of failing.
   */
  private ConfigurationFacade configurationFacade;
  
  /**
   * Sets the configuration facade.
   * 
   * @param configurationFacade configuration facade
   */
  @Required
  public void setConfigurationFacade(ConfigurationFacade configurationFacade) {
    this.configurationFacade = configurationFacade;
  }

  /**
   * Sets the proxy credentials to be used for authenticating proxy.
   * @param proxyCredentials the proxyCredentials to set
   */
  public void setProxyCredentials(UsernamePasswordCredentials proxyCredentials) {
    this.proxyCredentials = proxyCredentials;
  }

  /**
   * Sets whether proxy should be used when connecting to remote hosts.
   * @param proxyEnabled Whether proxy should be used.
   */
  public void setProxyEnabled(boolean proxyEnabled) {
    this.proxyEnabled = proxyEnabled;
  }

  /**
   * Sets the proxy host.
   * @param proxyHost ProxyHost
   */
  public void setProxyHost(ProxyHost proxyHost) {
    this.proxyHost = proxyHost;
  }

  /**
   * Sets the list of hosts, for which no proxy should be used to resolve connection.
   * @param nonProxyHosts List of hosts.
   */
  public void setNonProxyHosts(String nonProxyHosts) {
    this.nonProxyHosts = nonProxyHosts;
  }

  /**
   * Sets the proxy user (for authenticating proxy).
   * @param proxyUser ProxyUser.
   */
  public void setProxyUser(String proxyUser) {
    this.proxyUser = proxyUser;
  }

  /**
   * Sets the proxy password (for authenticating proxy).
   * @param proxyPass ProxyPassword.
   */
  public void setProxyPass(String proxyPass) {
    this.proxyPass = proxyPass;
  }

  /**
   * Sets the proxy host.
   * @param proxyHostName Host of proxy.
   */
  public void setProxyHostName(String proxyHostName) {
    this.proxyHostName = proxyHostName;
  }

  /**
   * Sets the proxy port.
   * @param proxyPort Port of proxy.
   */
  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  /**
   * Init method which sets default {@link HTTPClient} parameters.
   */
  public void init() {
    // Order: pool limits first, then User-Agent (only if one was set), then redirections (only
    // with a facade), and proxy settings last.
    HTTPClient.setDefaultManagerParameters(maxConnectionsPerHost, maxConnectionsTotal);
    if (userAgent != null) {
      HTTPClient.setUserAgent(userAgent);
    }
    if (this.configurationFacade != null) {
      setUrlRedirections();
    }
    reinitProxy();
  }

  /**
   * Pushes proxyEnabled, and the other proxy settings only while it is true. When it is false
   * HTTPClient keeps whatever proxy settings it already had, unused.
   */
  private void reinitProxy() {
    HTTPClient.setProxyEnabled(this.proxyEnabled);
    if (this.proxyEnabled) {
      HTTPClient.setProxyHost(this.proxyHost);
      HTTPClient.setProxyCredentials(this.proxyCredentials);
      HTTPClient.setNonProxyHosts(this.nonProxyHosts);
    }
  }

  /**
   * Sets User-Agent identification string. Blank values are ignored.
   * @param value the identification string
   */
  public void setUserAgent(String value) {
    // Null or blank input leaves the previous value in place. Other values are stored trimmed,
    // e.g. "  agent " becomes "agent".
    if (value != null && value.trim().length() > 0) {
      this.userAgent = value.trim();
    }
  }

  /**
   * Sets the max. number of HTTP connections per host. Default is 2.
   * @param maxConnectionsPerHost maximum number of connections
   */
  public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
    this.maxConnectionsPerHost = maxConnectionsPerHost;
  }

  /**
   * Sets the max. total number of HTTP connections. Default is 20.
   * @param maxConnectionsTotal maximum total number of connections
   */
  public void setMaxConnectionsTotal(int maxConnectionsTotal) {
    this.maxConnectionsTotal = maxConnectionsTotal;
  }

  private static final String REDIRECTION_FROM_PREFIX = "shared.url.redirection.from-";
  private static final String REDIRECTION_TO_PREFIX = "shared.url.redirection.to-";

  /**
   * Reads numbered pairs from-0/to-0, from-1/to-1 and so on, and stops at the first index where
   * both are missing. An index with only one half logs a warning and the scan goes on. A URI that
   * fails to parse is logged and skipped. Example: pairs 0 and 2 set and 1 missing entirely load
   * only pair 0.
   */
  private void setUrlRedirections() {
    List<HTTPClient.URLRedirectionEntry> resultList = new ArrayList<HTTPClient.URLRedirectionEntry>();
    int redirectionNumber = 0;
    while (true) {
      String propertyNameFrom = REDIRECTION_FROM_PREFIX + redirectionNumber;
      String propertyNameTo = REDIRECTION_TO_PREFIX + redirectionNumber;
      String urlFrom = (String) configurationFacade.getProperty(propertyNameFrom);
      String urlTo = (String) configurationFacade.getProperty(propertyNameTo);
      if (urlFrom != null && urlTo != null) {
        try {
          resultList.add(new HTTPClient.URLRedirectionEntry(urlFrom, urlTo));
        } catch (URISyntaxException cause) {
          log.warn(cause);
        }
      } else if (urlFrom == null && urlTo == null) {
        break;
      } else {
        log.warn(new L10nHTTPClient("http.client.bean.redirection", new String[] {urlFrom, urlTo}));
      }
      redirectionNumber++;
    }
    HTTPClient.setURLRedirections(resultList.toArray(new HTTPClient.URLRedirectionEntry[resultList.size()]));
  }

  /**
   * {@inheritDoc}
   */
  public void onNewConfiguration(Executable<Void> refreshExecutable,
      Map<String, ?> changedProperties) {
    refreshValues(refreshExecutable, changedProperties);
  }

  /**
   * Takes a snapshot of the current values, lets refreshExecutable update the fields, then pushes
   * to HTTPClient only what differs from the snapshot.
   */
  public void refreshValues(Executable<Void> refreshExecutable,
      Map<String, ?> changedProperties) {
    String oldProxyHostName = proxyHostName;
    int oldProxyPort = proxyPort;
    String oldProxyUser = proxyUser;
    String oldProxyPass = proxyPass;
    String oldUserAgent = userAgent;
    int oldMaxConnectionsPerHost = maxConnectionsPerHost;
    int oldMaxConnectionsTotal = maxConnectionsTotal;
    boolean oldProxyEnabled = proxyEnabled;

    // This must run after the snapshot above. Otherwise the old and new values would always be
    // equal and no change would be seen.
    refreshExecutable.execute();

    // Because of fixString, a change between null and "" does not count as a change.
    if (isValueChanged(oldUserAgent, userAgent)) {
      HTTPClient.setUserAgent(userAgent);
    }

    if (oldMaxConnectionsPerHost != maxConnectionsPerHost
      || oldMaxConnectionsTotal != maxConnectionsTotal) {
      HTTPClient.setDefaultManagerParameters(maxConnectionsPerHost,
        maxConnectionsTotal);
    }
    // A change of proxyEnabled alone calls reinitProxy(); other proxy changes are ignored while it
    // is false.
    boolean proxyValuesChanged = oldProxyEnabled != proxyEnabled;
    if (this.proxyEnabled) {
      if (isValueChanged(oldProxyHostName, proxyHostName)
        || oldProxyPort != proxyPort) {
        // reinitProxyHost() returns null on failure, and that null is then passed on to HTTPClient
        // by reinitProxy().
        this.proxyHost = reinitProxyHost();
        proxyValuesChanged = true;
      }
      if (isValueChanged(oldProxyUser, proxyUser)
        || isValueChanged(oldProxyPass, proxyPass)) {
        this.proxyCredentials = reinitCredentials();
        proxyValuesChanged = true;
      }
    }

    if (proxyValuesChanged) {
      reinitProxy();
    }

  }

  /**
   * Maps null to "" so that null and empty strings compare as equal.
   */
  private String fixString(String value) {
    if (value == null)
      return "";
    else
      return value;
  }

  private boolean isValueChanged(String oldValue, String newValue) {
    return !fixString(oldValue).equals(fixString(newValue));// will also check
                                                            // if both values
                                                            // are null
  }

  private ProxyHost reinitProxyHost() {
    try {
      // Uses the runtime class of the current proxyHost, so a subclass is kept. That class needs a
      // public (String, int) constructor. A null proxyHost throws here and ends in the catch,
      // which returns null.
      Class<? extends ProxyHost> clazz = proxyHost.getClass();
      Constructor<? extends ProxyHost> ct = clazz.getConstructor(new Class[] {
        String.class, int.class });
      Object[] arglist = new Object[] { this.proxyHostName,
        new Integer(this.proxyPort) };
      return ct.newInstance(arglist);
    } catch (Throwable e) {
      if (log.isWarnEnabled()) {
        log.warn("reinitProxyHost() : Problem when try to reinit proxyHost: "
          + e, e);
      }
      return null;
    }
  }

  private UsernamePasswordCredentials reinitCredentials() {
    try {
      Class<? extends UsernamePasswordCredentials> clazz = null;
      // With no credentials yet, the base class is used. Otherwise the existing runtime class is
      // kept, and it needs a public (String, String) constructor.
      if (this.proxyCredentials == null)
        clazz = UsernamePasswordCredentials.class;
      else
        clazz = proxyCredentials.getClass();

      Constructor<? extends UsernamePasswordCredentials> ct = clazz
        .getConstructor(new Class[] { String.class, String.class });
      Object[] arglist = new Object[] { this.proxyUser, this.proxyPass };
      return ct.newInstance(arglist);
    } catch (Throwable e) {
      if (log.isWarnEnabled()) {
        log.warn("reinitProxyHost() : Problem when try to reinit proxyHost: "
          + e, e);
      }
      return null;
    }
  }

}
