// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api.resources;

import com.xing.api.CallSpec;
import com.xing.api.HttpError;
import com.xing.api.Resource;
import com.xing.api.data.profile.XingUser;

public class UserProfilesResource extends Resource {
    public CallSpec<XingUser, HttpError> getOwnProfile() {
        return new CallSpec<>();
    }
}
