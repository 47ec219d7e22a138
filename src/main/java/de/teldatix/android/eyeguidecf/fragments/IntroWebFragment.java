/*
 * Runs the intro web page and handles its app-scheme links. A close link stores the analytics
 * consent and finishes the intro, and a checkbox link adds or removes one interest id in
 * AppConfig. Interest edits only mark the fragment dirty; applyInterestChanges then tracks them
 * and re-registers timed notifications, both on close and when state is saved. Each time a page
 * becomes visible, the stored interests are pushed back into its checkboxes through JavaScript.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class IntroWebFragment extends WebFragment {

    /**
     * Set when a checkbox link actually changes the stored interests; it is cleared only once
     * applyInterestChanges runs with the intro already marked shown.
     */
    private boolean dirty;

    @Override
    protected boolean canBookmark() {
        return false;
    }

    @Override
    protected boolean shouldShowSettings() {
        return false;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri callUri) {
        if (AppUriBuilder.isEgcfOrAppScheme(callUri.getScheme()) &&
                "intro".equalsIgnoreCase(callUri.getHost()) &&
                "/close".equals(callUri.getPath())) {
            // The action is matched case-insensitively; any other value, or no action at all,
            // leaves the analytics preference untouched.
            final String action = callUri.getQueryParameter("action");
            if (action != null) {
                if ("accept".equalsIgnoreCase(action)) {
                    EyeGuideCFApp.getInstance().getPrefs().edit().
                            putBoolean("googleAnalyticsEnabled", true).apply();
                } else if ("reject".equalsIgnoreCase(action)) {
                    EyeGuideCFApp.getInstance().getPrefs().edit().
                            putBoolean("googleAnalyticsEnabled", false).apply();
                }
            }
            final String toast = callUri.getQueryParameter("hint");
            if (!TextUtils.isEmpty(toast)) {
                Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
            }
            // The intro is marked shown before applyInterestChanges, because that method does
            // nothing while the intro is not yet shown.
            AppConfig.markIntroShown();
            applyInterestChanges();
            // Once the intro counts as done the user goes back; otherwise the current URI is
            // opened again.
            if (AppConfig.isIntroDone()) {
                listener.navigateBack();
            } else {
                listener.openUri(listener.getCurrentUri());
            }
            return true;
        }
        if (AppUriBuilder.isEgcfOrAppScheme(callUri.getScheme()) &&
                "intro".equalsIgnoreCase(callUri.getHost()) &&
                "/checkbox".equals(callUri.getPath())) {
            final String id = callUri.getQueryParameter("id");
            final String value = callUri.getQueryParameter("checked");
            if (id != null && value != null) {
                // The interests are copied into a new set so the set AppConfig returned is not
                // changed in place; a null result counts as no interests.
                final Set<String> interests = AppConfig.getInterests();
                Set<String> update;
                if (interests != null) {
                    update = new HashSet<>(interests);
                } else {
                    update = new HashSet<>();
                }
                // Only the exact string true adds the id; any other checked value, such as TRUE,
                // removes it. Interests are stored and dirty is set only on a real change, so
                // repeating the same click does nothing.
                if ("true".equals(value)) {
                    if (!update.contains(id)) {
                        update.add(id);
                        AppConfig.setInterests(update);
                        dirty = true;
                    }
                } else {
                    if (update.contains(id)) {
                        update.remove(id);
                        AppConfig.setInterests(update);
                        dirty = true;
                    }
                }
            }
            // Checkbox links are consumed even when id or checked is missing, so the WebView never
            // loads them.
            return true; 
        }
        return super.shouldOverrideUrlLoading(view, callUri);
    }

    protected void applyInterestChanges() {
        if (dirty) {
            // Changes made before the intro is marked shown stay pending. trackInterests is
            // reported only while the intro is not yet done, but notifications are re-registered
            // either way.
            if (AppConfig.isIntroShown()) {
                if (! AppConfig.isIntroDone()) {
                    final Set<String> interests = AppConfig.getInterests();
                    AnalyticsTracker.getInstance().trackInterests(interests);
                }
                TimedNotificationManager.unregister(); 
                TimedNotificationManager.register();
                dirty = false;
            }
        }
    }

    @Override
    protected void onPageCommitVisible(WebView webView) {
        super.onPageCommitVisible(webView);

        final Set<String> interests = AppConfig.getInterests();
        if (interests != null && interests.size() > 0) {
            for (String id : interests) {
                // Each stored id gets its own setCheckboxEnabled call. The id is quoted through
                // toJsStringLiteral so its characters cannot end the argument early.
                webView.loadUrl("javascript: setCheckboxEnabled(" + toJsStringLiteral(id) + ");");
            }
        }
    }

    private static String toJsStringLiteral(final String value) {
        final StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pending interest changes are also applied when state is saved, so tracking and
        // notification re-registration happen even if the user leaves without tapping close.
        applyInterestChanges();
    }

}
