/*
 * A Glide target that carries the fragment, the vCard and the save arguments through an image
 * load. Both outcomes switch to the UI thread and end in saveProfileCard: with the loaded bitmap
 * as a photo through PhotoReadyRunnable, or without a photo through ImageFailedRunnable.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import ezvcard.VCard;

class ProfileImageTarget extends SimpleTarget<Bitmap> {

    final MatchmakingFragment fragment;
    final VCard vcard;
    final boolean registrationComplete;
    final String source;

    ProfileImageTarget(MatchmakingFragment fragment, VCard vcard, boolean registrationComplete, String source) {
        this.fragment = fragment;
        this.vcard = vcard;
        this.registrationComplete = registrationComplete;
        this.source = source;
    }

    @Override
    public void onResourceReady(Bitmap bfsBitmap, Transition<? super Bitmap> transition) {
        // Without an attached activity nothing is posted, so the card is not saved at all.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new PhotoReadyRunnable(this, bfsBitmap));
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new ImageFailedRunnable(this));
        }
    }

}
