/*
 * Builds a URI by passing a format string, given directly or loaded from an Android string
 * resource, and its arguments through String.format on each makeUri call.
 */
package com.prirelix.android.token.core_lib;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

public class UriMakerByFmt implements UriMaker {
    String fmt_;
    Object[] args_;

    public UriMakerByFmt(String fmt, Object ... args) {
        fmt_ = fmt; args_ = args;
    }

    public UriMakerByFmt(Context ctx, int ResId, Object ... args) {
        fmt_ = ctx.getString(ResId); args_ = args;
    }

    public URI makeUri() throws URISyntaxException {
        return new URI(String.format(fmt_, args_));
    }
}
