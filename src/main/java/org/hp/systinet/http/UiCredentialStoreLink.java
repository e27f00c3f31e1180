/*
 * Maps a URL string to a link string through one method.
 */
package org.hp.systinet.http;

public interface UiCredentialStoreLink {
  String getLink(String url);
}
