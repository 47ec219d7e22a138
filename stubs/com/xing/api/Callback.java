// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api;

public interface Callback<T, E> {
    void onResponse(Response<T, E> response);

    void onFailure(Throwable t);
}
