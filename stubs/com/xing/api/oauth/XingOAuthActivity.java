// Stand-in for the XING API client (com.xing.api), a sign-in service that is not rebuilt: it never signs in.
package com.xing.api.oauth;

import android.app.Activity;
import android.os.Bundle;

/** The sign-in screen: it closes at once with RESULT_CANCELED. */
public class XingOAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
