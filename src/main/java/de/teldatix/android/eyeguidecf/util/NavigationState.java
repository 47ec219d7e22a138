/*
 * Holds a navigation mode and a stack of LaunchParams, and carries both through a Parcel.
 * writeToParcel stores the mode's ordinal and then the stack as a typed array. The Parcel
 * constructor reads them back in the same order and pushes the elements bottom first, so the
 * restored stack has the same top element.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Stack;

import de.teldatix.android.eyeguidecf.model.NavItem.NavType;

public final class NavigationState implements Parcelable {
    final NavType mode;
    Stack<LaunchParams> history;

    public NavigationState(NavType mode, Stack<LaunchParams> history) {
        this.mode = mode;
        this.history = history;
    }

    public Stack<LaunchParams> getHistory() {
        return history;
    }

    public NavType getMode() {
        return mode;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mode is stored as an ordinal, so NavType's constant order must be the same when the
        // parcel is read, and mode must be non-null.
        dest.writeInt(mode.ordinal());
        LaunchParams[] data = new LaunchParams[history.size()];
        dest.writeTypedArray(history.toArray(data), flags);
    }

    public static final Parcelable.Creator<NavigationState> CREATOR = new Parcelable.Creator<NavigationState>() {
        @Override
        public NavigationState createFromParcel(Parcel parcel) {
            return new NavigationState(parcel);
        }

        @Override
        public NavigationState[] newArray(int i) {
            return new NavigationState[i];
        }
    };

    protected NavigationState(Parcel in) {
        mode = NavType.values()[in.readInt()];
        LaunchParams[] data = in.createTypedArray(LaunchParams.CREATOR);
        history = new Stack<>();
        for (LaunchParams p : data) {
            history.push(p);
        }
    }
}
