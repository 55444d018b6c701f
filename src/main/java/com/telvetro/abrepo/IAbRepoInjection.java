/*
 * Supplies the web and CDN base URLs and the domain id that client repo dirs are built with.
 */
package com.telvetro.abrepo;

public interface IAbRepoInjection {
    String getWebUrl();

    String getCdnUrl();

    String getLowSdkDomainId();
}
