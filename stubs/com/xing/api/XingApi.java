// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api;

public class XingApi {

    public <R extends Resource> R resource(Class<R> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static class Builder {
        public Builder consumerKey(String key) {
            return this;
        }

        public Builder consumerSecret(String secret) {
            return this;
        }

        public Builder accessToken(String token) {
            return this;
        }

        public Builder accessSecret(String secret) {
            return this;
        }

        public XingApi build() {
            return new XingApi();
        }
    }
}
