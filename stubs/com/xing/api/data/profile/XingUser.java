// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api.data.profile;

public class XingUser {
    public String firstName() {
        return null;
    }

    public String lastName() {
        return null;
    }

    public String activeEmail() {
        return null;
    }

    public Address businessAddress() {
        return null;
    }

    public Address privateAddress() {
        return null;
    }

    public ProfessionalExperience professionalExperience() {
        return null;
    }

    public String permalink() {
        return null;
    }
}
