/*
 * Assembles a server URI from parts. Subclasses supply the scheme, host, port and base path; an
 * optional sub-path and query string come from the constructor or setters. Blank or non-positive
 * parts fall back to fixed defaults.
 */
package com.prirelix.android.token.core_lib;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class UriMakerByParts implements UriMaker {
    public abstract String getServerScheme();
    public abstract String getServerName();
    public abstract int    getServerPort();

    public String getServerUrlBase() {
        return "/cbsite";
    }

    String sub_path_ = null;
    String qs_ = null;

    public UriMakerByParts() {
    }

    public UriMakerByParts(String sub_path, String qs) {
        sub_path_ = sub_path;
        qs_ = qs;
    }

    public void setSubPath(String sub_path) {
        sub_path_ = sub_path;
    }

    public void setQueryString(String qs) {
        qs_ = qs;
    }

    /**
     * Values are trimmed, so a whitespace-only result also counts as blank.
     */
    String getServerSchemeWithDefault() {
        String s = getServerScheme().trim();
        if (s.length() == 0) s = "http";
        return s;
    }

    String getServerNameWithDefault() {
        String s = getServerName().trim();
        if (s.length() == 0) s = "www.token-service.example";
        return s;
    }

    String getServerUrlBaseWithDefault() {
        String s = getServerUrlBase().trim();
        if (s.length() == 0) s = "/cbsite";
        return s;
    }

    /**
     * Zero or negative ports become 80.
     */
    int getServerPortWithDefault() {
        int p = getServerPort();
        if (p <= 0) p = 80;
        return p;
    }

    /**
     * The sub-path is appended by plain concatenation, e.g. "/cbsite" plus "/login" gives
     * "/cbsite/login". A null query string is left out, and the multi-argument URI constructor
     * quotes illegal characters.
     */
    public URI makeUri() throws URISyntaxException {
        String path = getServerUrlBaseWithDefault();
        if (sub_path_ != null && sub_path_.length() != 0) {
            path += sub_path_;
        }
        return new URI(getServerSchemeWithDefault(), null,
                       getServerNameWithDefault(), getServerPortWithDefault(),
                       path, qs_, null);
    }
}
