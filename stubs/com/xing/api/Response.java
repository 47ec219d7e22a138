// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api;

public class Response<T, E> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
