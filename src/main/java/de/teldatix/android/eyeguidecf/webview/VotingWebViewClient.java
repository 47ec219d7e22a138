/*
 * Web fragment for a voting page. It turns off the browser, bookmark and settings options, keeps
 * the fragment's own title and bypasses the superclass for the back key. Into each page that
 * becomes visible it injects voting.js from the web content directory.
 */
package de.teldatix.android.eyeguidecf.webview;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.fragments.WebFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class VotingWebViewClient extends WebFragment {

    @Override
    protected boolean shouldShowOpenInBrowser() {
        return false;
    }

    @Override
    protected boolean canBookmark() {
        return false;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(final WebView view, final Uri url) {
        String viewUrl = view.getUrl();
        Uri currentUrl = viewUrl == null ? null : Uri.parse(viewUrl);
        if (currentUrl != null && url.getPath() != null && url.getPath().equals(currentUrl.getPath())) return false;
        return true;
    }

    @Override
    protected boolean shouldShowSettings() {
        return false;
    }

    @Override
    protected void notifyTitle(String newTitle) {
        // Whatever title the page reports, the fragment title is passed on instead.
        super.notifyTitle(getFragmentTitle());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {
        switch (keyCode) {
            // Back returns false without reaching the superclass, so its back handling does not
            // run on this page.
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, key);
    }

    @Override
    protected void onPageCommitVisible(WebView view) {
        // inject the bundled voting script into the loaded page
        File basePath = StorageManager.INSTANCE.getWebContentDir(false);
        File votingJS = new File(basePath, "javascript/voting.js");
        // If the script file is missing, the page is left unchanged.
        if (votingJS.exists()) {
            String js = null;
            try {
                FileInputStream fis = new FileInputStream(votingJS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder jsBuilder = new StringBuilder();
                boolean done = false;

                // Lines are joined without line breaks, so the script must not depend on newlines;
                // a // comment, for example, would swallow everything after it.
                while (!done) {
                    String line = reader.readLine();
                    done = (line == null);
                    if (line != null) jsBuilder.append(line);
                }

                reader.close();
                fis.close();
                js = jsBuilder.toString();
            } catch (IOException e) {
                // ignore
            }
            // A read error leaves js null, so nothing is injected, but the superclass handler
            // below still runs.
            if (js != null) view.loadUrl("javascript: " + js);
        }
        super.onPageCommitVisible(view);
    }
}
