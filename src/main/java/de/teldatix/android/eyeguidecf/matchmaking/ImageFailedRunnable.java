/*
 * Saves the profile card without a photo on the UI thread, using the arguments stored in the
 * ProfileImageTarget whose image load failed.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

class ImageFailedRunnable implements Runnable {

    final ProfileImageTarget target;

    ImageFailedRunnable(ProfileImageTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.fragment.saveProfileCard(target.vcard, target.registrationComplete, target.source);
    }

}
