/*
 * Runnable that, when run, asks the listener's map fragment to scroll to the listener's view;
 * FadeInListener posts it after a fade.
 */
package de.teldatix.android.eyeguidecf.fragments;

class DelayedScrollRunnable implements Runnable {
    final FadeInListener listener;
    
    DelayedScrollRunnable(final FadeInListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.scrollToMe(listener.view);
    }
}
