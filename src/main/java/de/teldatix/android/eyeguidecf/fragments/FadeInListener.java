/*
 * Animator listener that forces the view fully opaque at the end of a fade-in. One second later,
 * it has the owning MapFragment2 scroll to that view through a posted DelayedScrollRunnable.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.view.View;

class FadeInListener extends AnimatorListenerAdapter {
    final MapFragment2 fragment;
    final View view;

    FadeInListener(final MapFragment2 fragment, final View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setAlpha(1f);
        final Handler handler = new Handler();
        handler.postDelayed(new DelayedScrollRunnable(this), 1000);
    }
}
