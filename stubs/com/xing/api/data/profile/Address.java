// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api.data.profile;

public class Address {
    public Phone phone() {
        return null;
    }

    public Phone mobilePhone() {
        return null;
    }
}
