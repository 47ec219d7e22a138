/*
 * Runs on the UI thread once Glide has delivered the profile bitmap. It compresses the bitmap to
 * JPEG at full quality, attaches the bytes as a vCard photo, and saves the card through the
 * fragment with the arguments kept in the target.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.graphics.Bitmap;

import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.ByteArrayOutputStream;

class PhotoReadyRunnable implements Runnable {

    final ProfileImageTarget target;
    final Bitmap bitmap;

    PhotoReadyRunnable(ProfileImageTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // The photo goes into the same VCard that saveProfileCard submits, so the upload carries
        // it.
        target.vcard.addPhoto(new Photo(byteArray, ImageType.JPEG));
        target.fragment.saveProfileCard(target.vcard, target.registrationComplete, target.source);
    }

}
