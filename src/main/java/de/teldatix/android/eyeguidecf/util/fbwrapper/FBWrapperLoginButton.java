/*
 * Button that adds no behaviour to AppCompatButton; its three constructors pass context,
 * attributes and default style straight to the superclass, so it can be created in code or
 * inflated from an XML layout.
 */
package de.teldatix.android.eyeguidecf.util.fbwrapper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FBWrapperLoginButton extends AppCompatButton {
    public FBWrapperLoginButton(Context context) {
        super(context);
    }

    public FBWrapperLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBWrapperLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
