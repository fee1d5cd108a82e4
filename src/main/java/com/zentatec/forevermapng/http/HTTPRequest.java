package com.zentatec.forevermapng.http;

import com.zentatec.forevermapng.config.Config;

/**
 * The server addresses: account API requests and bookmark (CSP) operations on the TOR server
 * (Config, so they follow the server setting).
 */
public class HTTPRequest {

    private static final HTTPRequest INSTANCE = new HTTPRequest();

    public static HTTPRequest getInstance() {
        return INSTANCE;
    }

    /** Base of API request n (8 login, 9 route rating, 10 bug report, ...); the query follows it. */
    public String getConnectionUrlBase(int requestType) {
        return Config.TOR_PRODUCTION_URL + "api/" + requestType + "?";
    }

    /** URL of a bookmark operation (listBookmarks, createBookmark, ...). */
    public String getCSPConnectionUrlBase(String requestType) {
        return Config.TOR_PRODUCTION_URL + "csp/" + requestType;
    }
}
