/*
 * Shows a full-screen splash image and closes it with a result for the calling activity.
 * `onCreate` prepares the window and `handler`, then calls `loadSplash` if the app config is
 * loaded; otherwise `onResume` redirects to `StartActivity`. `loadSplash` resolves the image from
 * the "id" extra, and `showSplashImage` displays it and posts an automatic close. The shared
 * `handler` field marks whether the screen is still open: `finishWithResult` cancels the timeout
 * and sets it to null, and taps and pause check it first. Subclasses override `loadSplash`,
 * `onSplashTapped` and `finishWithResult`.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.graphics.AnimatedFileDrawable;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import java.io.File;

public class SplashActivity extends AppCompatActivity {

    /**
     * Becomes null once `finishWithResult` has run, and this null value is the "already finished"
     * marker.
     */
    protected Handler handler;
    /**
     * Set when no splash id was given, so that `onResume` closes the screen right after it
     * appears.
     */
    protected boolean finishOnResume = false;
    /**
     * Set in `onCreate` when the config is not loaded. `loadSplash` is then skipped and `onResume`
     * opens `StartActivity` instead.
     */
    protected boolean appNotInitialized = false;

    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finishSplash();
        }
    };

    private void prepareSplash(String splashID, boolean animateTransition) {
        File splashFile = AdManager.getInstance().getSplashFile(splashID);

        // Tracking errors are logged and swallowed, so the image is still shown even if analytics
        // fails.
        try {
            AnalyticsTracker.getInstance().trackSplashView(splashID);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        showSplashImage(splashFile, animateTransition);
    }

    /**
     * By default a tap closes the screen without a link. `InterstitialActivity` overrides this to
     * pass its link.
     */
    protected void onSplashTapped() {
        finishSplash();
    }

    /**
     * Close splash and finish activity, passes the link to the caller if parameter is not null
     * @param link link to return, may be null
     */
    protected void finishWithResult(String link) {
        // Requires a non-null `handler`. Removing `finishRunnable` keeps the auto-close from
        // firing again after the activity has finished.
        handler.removeCallbacks(finishRunnable);
        handler = null;
        Intent intent = new Intent();
        intent.putExtra("status", 7);
        if (link != null)
            intent.putExtra("egcfLink", link);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
        // The exit slides the screen down to the bottom. The 0 means no animation for the activity
        // that comes back into view.
        overridePendingTransition(0, R.anim.slide_middle_to_bottom); // 0 -> no animation for entry
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply animation when splash is launched
        final int enterAnim = R.anim.slide_bottom_to_middle;
        final int exitAnim = R.anim.no_fade_center;
        overridePendingTransition(enterAnim, exitAnim );

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // hide status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.splash);

        // Created before `loadSplash` runs, because `showSplashImage` posts the auto-close task to
        // it.
        handler = new Handler();

        if (!EyeGuideCFApp.getInstance().isConfigLoaded()) {
            AppLogger.error("SplashActivity called without initializing app");
            appNotInitialized = true;
        } else {
            loadSplash();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // hide splash when we receive pause event
        if (handler != null) {
            // Leaving the foreground closes the splash. The null check skips this if the screen
            // has already finished.
            finishSplash();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (appNotInitialized) {
            // immediately open main activity
            Context applicationContext = EyeGuideCFApp.getInstance().getApplicationContext();
            startActivity(new Intent(applicationContext, StartActivity.class));
            finish();
            AppLogger.debug("calling start activity");
            // Returning here skips the `finishOnResume` branch, since this activity is already
            // finishing.
            return;
        }
        if (finishOnResume) {
            // A 1 ms delay defers `finishSplash` to a later pass of the message loop instead of
            // calling it inside `onResume`.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishSplash();
                }
            }, 1);
        }
    }

    protected void finishSplash() {
        finishWithResult((String) null);
    }

    protected void loadSplash() {
        String splashId = getIntent().getStringExtra("id");
        // With an empty id, nothing is loaded and closing is left to `onResume`.
        if (TextUtils.isEmpty(splashId)) {
            AppLogger.error("SplashActivity called without splash id");
            finishOnResume = true;
        } else {
            prepareSplash(splashId, false);
        }
    }

    protected void showSplashImage(File splashFile, boolean animateTransition) {

        AnimatedFileImageView splashImage = findViewById(R.id.splash_image);

        // `finishSplash` sets `handler` to null, which is why the caller's later steps must check
        // it.
        if (splashFile == null) {
            // if there is no valid splash file, exit directly
            finishSplash();
            return;
        }

        // The new file is set only when the fade-out ends, and then the fade-in starts. The
        // fade-in listener does nothing.
        if (animateTransition) {
            // fade out, swap the image, then fade in
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    splashImage.setImageFile(splashFile);
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    splashImage.startAnimation(fadeInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            splashImage.startAnimation(fadeOutAnimation);
        } else {
            splashImage.setImageFile(splashFile);
        }

        splashImage.setStripeScale(false);

        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored once the screen has finished.
                if (handler != null) {
                    onSplashTapped();
                }
            }
        });

        // The timeout is 5000 ms, or the animation's length if that is longer. An 8000 ms
        // animation closes after 8000 ms, while a 3000 ms one still closes after 5000 ms. With
        // `animateTransition`, the new file is not set yet, so this check sees the drawable that
        // was shown before.
        long closeDelay = 5000;
        if (splashImage.getDrawable() instanceof AnimatedFileDrawable) {
            AnimatedFileDrawable animatedFileDrawable = (AnimatedFileDrawable) splashImage.getDrawable();
            if (animatedFileDrawable.getDuration() > closeDelay)
                closeDelay = animatedFileDrawable.getDuration();
        }

        handler.postDelayed(finishRunnable, closeDelay);
    }
}
