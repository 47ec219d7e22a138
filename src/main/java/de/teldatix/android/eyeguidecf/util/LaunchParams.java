/*
 * Carries what is needed to open a screen: a target URI, optional extras, a saved fragment state
 * and a title. It can be passed between components as a Parcelable. withoutSplashAndTracking
 * derives a copy with two flags set and leaves the original unchanged.
 */
package de.teldatix.android.eyeguidecf.util;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidecf.AppLogger;

public class LaunchParams implements Parcelable
{
    private Uri uri;
    private Bundle extras;
    private Fragment.SavedState fragmentState;
    String title;

    public void saveFragmentState(Fragment fragment) {
        // When fragment.getActivity() is null, nothing is saved and any earlier fragmentState is kept.
        if (fragment.getActivity() != null) {
            fragmentState = fragment.getFragmentManager().saveFragmentInstanceState(fragment);
        }
    }

    public Bundle getExtras() {
        return extras;
    }

    public LaunchParams withoutSplashAndTracking() {
        // The copy gets its own Bundle, so the flags put below do not appear in this object's
        // extras.
        LaunchParams lp = new LaunchParams(this);

        if (lp.extras == null) {
            lp.extras = new Bundle();
        }

        // Both flags are stored as the string "true", not as booleans.
        lp.extras.putString("noSplash", "true");
        lp.extras.putString("noTracking", "true");

        return lp;
    }

    public Fragment.SavedState getFragmentState() { return fragmentState; }

    public Uri getUri() {
        return uri;
    }

    public LaunchParams(Uri uri, Bundle extras) {
        this.uri = AppUriBuilder.stripInnovationRoot(uri);
        this.extras = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LaunchParams> CREATOR = new Parcelable.Creator<LaunchParams>()
    {
        public LaunchParams createFromParcel(Parcel in) {
            return new LaunchParams(in);
        }

        public LaunchParams[] newArray(int size) {
            return new LaunchParams[size];
        }
    };

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    private LaunchParams(LaunchParams src) {
        this.uri = src.uri;
        if (src.extras != null) {
            this.extras = new Bundle(src.extras);
        } else {
            this.extras = null;
        }

        if (src.fragmentState != null) {
            // The saved fragment state is shared with the source, not duplicated.
            this.fragmentState = src.fragmentState;
        }

        this.title = src.title;
    }

    private LaunchParams(Parcel in) {
        // Fields are read in the same order writeToParcel writes them, and changing one side alone
        // garbles every field that follows. A null loader is passed for the framework types Uri
        // and Bundle, while the fragment state is read with the loader that loaded Fragment.
        uri = in.readParcelable(null);
        extras = in.readParcelable(null);
        fragmentState = in.readParcelable(Fragment.class.getClassLoader());
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(extras, flags);
        dest.writeParcelable(fragmentState, flags);
        dest.writeString(title);
        AppLogger.info("writeToParcel " + uri + " data size: " + dest.dataSize());
    }
}
