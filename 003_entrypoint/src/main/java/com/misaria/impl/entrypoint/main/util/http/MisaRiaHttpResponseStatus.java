/*
 * Lists HTTP status lines as enum constants, each carrying the numeric code together with its
 * reason phrase. The text is returned by toString. MisaRiaHttpUtil.sendHttpResponse appends it
 * after "HTTP/1.0 " to form the status line, and the XML converter uses the 500 text as its
 * default when an exception model carries no status.
 */
package com.misaria.impl.entrypoint.main.util.http;

/**
 * Enum with HTTP response status.
 */
public enum MisaRiaHttpResponseStatus {

    HTTP_100_CONTINUE("100 Continue"),
    HTTP_101_SWITCHING_PROTOCOLS("101 Switching Protocols"),
    HTTP_200_OK("200 OK"),
    HTTP_201_CREATED("201 Created"),
    HTTP_202_ACCEPTED("202 Accepted"),
    HTTP_203_NON_AUTHORITATIVE_INFORMATION("203 Non-Authoritative Information"),
    HTTP_204_NO_CONTENT("204 No Content"),
    HTTP_205_RESET_CONTENT("205 Reset Content"),
    HTTP_206_PARTIAL_CONTENT("206 Partial Content"),
    HTTP_300_MULTIPLE_CHOICES("300 Multiple Choices"),
    HTTP_301_MOVED_PERMANENTLY("301 Moved Permanently"),
    HTTP_302_FOUND("302 Found"),
    HTTP_303_SEE_OTHER("303 See Other"),
    HTTP_304_NOT_MODIFIED("304 Not Modified"),
    HTTP_305_USE_PROXY("305 Use Proxy"),
    HTTP_307_TEMPORARY_REDIRECT("307 Temporary Redirect"),
    HTTP_400_BAD_REQUEST("400 Bad Request"),
    HTTP_401_UNAUTHORIZED("401 Unauthorized"),
    HTTP_402_PAYMENT_REQUIRED("402 Payment Required"),
    HTTP_403_FORBIDDEN("403 Forbidden"),
    HTTP_404_NOT_FOUND("404 Not Found"),
    HTTP_405_METHOD_NOT_ALLOWED("405 Method Not Allowed"),
    HTTP_406_NOT_ACCEPTABLE("406 Not Acceptable"),
    HTTP_407_PROXY_AUTHENTICATION_REQUIRED("407 Proxy Authentication Required"),
    HTTP_408_REQUEST_TIMEOUT("408 Request Timeout"),
    HTTP_409_CONFLICT("409 Conflict"),
    HTTP_410_GONE("410 Gone"),
    HTTP_411_LENGTH_REQUIRED("411 Length Required"),
    HTTP_412_PRECONDITION_FAILED("412 Precondition Failed"),
    HTTP_413_REQUEST_ENTITY_TOO_LARGE("413 Request Entity Too Large"),
    HTTP_414_REQUEST_URI_TOO_LONG("414 Request-URI Too Long"),
    HTTP_415_UNSUPPORTED_MEDIA_TYPE("415 Unsupported Media Type"),
    HTTP_416_REQUESTED_RANGE_NOT_SATISFIABLE("416 Requested Range Not Satisfiable"),
    HTTP_417_EXPECTATION_FAILED("417 Expectation Failed"),
    HTTP_500_INTERNAL_SERVER_ERROR("500 Internal Server Error"),
    HTTP_501_NOT_IMPLEMENTED("501 Not Implemented"),
    HTTP_502_BAD_GATEWAY("502 Bad Gateway"),
    HTTP_503_SERVICE_UNAVAILABLE("503 Service Unavailable"),
    HTTP_504_GATEWAY_TIMEOUT("504 Gateway Timeout"),
    HTTP_505_HTTP_VERSION_NOT_SUPPORTED("505 HTTP Version Not Supported");

    /**
     * Holds the full status text, code plus reason phrase, not just the number. It is set once by
     * the constructor.
     */
    private String responseCode;

    MisaRiaHttpResponseStatus(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Returns the status text, so string concatenation yields it. For example, sendHttpResponse
     * turns HTTP_404_NOT_FOUND into "HTTP/1.0 404 Not Found". Changing this text changes the bytes
     * sent on the wire.
     */
    @Override
    public String toString() {
        return responseCode;
    }
}
