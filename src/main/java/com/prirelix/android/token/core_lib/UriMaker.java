/*
 * Common contract for objects that build a URI on demand.
 */
package com.prirelix.android.token.core_lib;

import java.net.URI;
import java.net.URISyntaxException;

interface UriMaker {
    URI makeUri() throws URISyntaxException;
}
