/*
 * Shows an interstitial image on top of the splash flow it inherits. `loadSplash` reads the "id"
 * and "link" extras, records a view, shows the image, then sets up the close controls. A tap on
 * the image returns the link to the caller. The close view, the close button and the timeout
 * finish without a link. A non-null `handler` means the screen is still open, and
 * `finishWithResult` cancels the delayed close-button task before it advances the interstitial
 * rotation.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.io.File;

public class InterstitialActivity extends SplashActivity {

    private ImageView closeView;
    private Button closeButton;
    private String interstitialId;
    private String link;

    private void setupCloseButton() {
        int closeDelay = AppConfig.getInterstitialCloseButtonDelay();  // [seconds]
        int closeLocation = AppConfig.getInterstitialCloseButtonLocation(); //  [percentage]

        // if delay and location are configured,
        // hide close control and schedule runnable to show close button
        if (closeDelay >= 0 && closeLocation >= 0) {
            closeView.setVisibility(View.GONE);

            if (handler != null) {
                // The delay is in seconds, so a value of 3 shows the button after 3000 ms.
                // `handler` is null if `showSplashImage` already finished because no file was
                // found.
                handler.postDelayed(showCloseButtonTask, closeDelay * 1000);
            }
        }

        if (closeLocation >= 0) {
            ConstraintLayout constraintLayout = findViewById(R.id.splash_layout);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            // Maps the percentage to a constraint bias between 0 and 1. For example, 50 gives 0.5,
            // which centres the button, and 100 pushes it to the far side.
            constraintSet.setHorizontalBias(R.id.splash_btn_close, 0.01f * closeLocation);
            constraintSet.applyTo(constraintLayout);
        }

        closeButton.setAlpha(0.9f);
        closeButton.setOnClickListener( v -> {
            finishSplash();
        });
    }

    private Runnable showCloseButtonTask = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onSplashTapped() {
        // A click is tracked only when a link exists. With a null link the result carries no link
        // extra.
        if (!TextUtils.isEmpty(link)) {
            AnalyticsTracker.getInstance().trackInterstitialClick(interstitialId);
        }
        finishWithResult(link);
    }

    @Override
    protected void loadSplash() {
        Intent intent = getIntent();
        interstitialId = intent.getStringExtra("id");
        // The file is looked up before the id is checked, so an empty id is still passed to
        // `AdManager`.
        File interstitialFile = AdManager.getInstance().getInterstitialFile(interstitialId);
        link = intent.getStringExtra("link");

        closeButton = findViewById(R.id.splash_btn_close);
        closeView = findViewById(R.id.splash_close_view);

        // if a link is attached, show close view and add listener
        if (!TextUtils.isEmpty(link)) {
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener( v -> {
                if (handler != null) {
                    finishSplash();
                }
            });
        }

        if (TextUtils.isEmpty(interstitialId)) {
            AppLogger.error("no interstitial ID given");
        } else {
            AnalyticsTracker.getInstance().trackInterstitialView(interstitialId);
        }

        showSplashImage(interstitialFile, false);

        // This must run after `showSplashImage`: if that call finished the screen, `handler` is
        // already null and no reveal task is posted.
        setupCloseButton();
    }

    @Override
    protected void finishWithResult(String link) {
        // A null `handler` means the screen has already finished. This stops a tap, the close
        // controls, pause and the timeout from finishing it twice.
        if (handler != null) {
            handler.removeCallbacks(showCloseButtonTask);
            super.finishWithResult(link);
            // The interstitial rotation is advanced only when the config was loaded in `onCreate`.
            if (!appNotInitialized) {
                AdManager.getInstance().advanceInterstitial();
            }
        }
    }

}
