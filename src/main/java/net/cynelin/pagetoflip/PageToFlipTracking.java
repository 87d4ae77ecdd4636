/*
 * Turns page-view and hotspot-click callbacks into Google Analytics event hits labelled with the
 * document title. The hits are sent through the tracker of the static Application. Only the title
 * survives parceling, carried in a Bundle under "title", so instances rebuilt by CREATOR depend on
 * sApplication having been set elsewhere.
 */
package net.cynelin.pagetoflip;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

public class PageToFlipTracking implements TrackingListener {
    /**
     * Static and set by the Application as it starts and by the Application-taking constructor;
     * instances rebuilt from a Parcel or Bundle send through the Application of this process.
     */
    static Application sApplication;

    /**
     * Overwrites the static Application shared by every instance, including ones restored from a
     * Parcel.
     */
    public PageToFlipTracking(Application application, String documentTitle) {
        sApplication = application;
        mDocumentTitle = documentTitle;
    }

    public static final Parcelable.Creator<PageToFlipTracking> CREATOR = new Parcelable.Creator<PageToFlipTracking>() {
        @Override
        public PageToFlipTracking createFromParcel(Parcel source) {
            return new PageToFlipTracking(source);
        }

        @Override
        public PageToFlipTracking[] newArray(int size) {
            return new PageToFlipTracking[size];
        }
    };

    final String mDocumentTitle;

    public PageToFlipTracking(Parcel parcel) {
        // The parcel holds only the single Bundle that writeToParcel writes, so one readBundle
        // restores the whole state.
        this(parcel.readBundle());
    }

    public PageToFlipTracking(Bundle bundle) {
        mDocumentTitle = bundle.getString("title");
    }

    @Override
    public void onPageNumbers(int... pageNumbers) {
        // Page numbers arrive zero-based and are reported one-based and comma-joined: {0, 1} gives
        // the action "1,2", and an empty array gives an empty action.
        String action = "";
        for (int i = 0; i < pageNumbers.length; i++) {
            if (i > 0) {
                action += ",";
            }
            action += (pageNumbers[i] + 1);
        }
        Map<String, String> data = new HitBuilders.EventBuilder()
                .setCategory("Page View")
                .setAction(action)
                .setLabel(mDocumentTitle).build();
        sApplication.getTracker().send(data);
    }

    @Override
    public void onHotspotClicked(int pageNumber, long hotSpotId, String label) {
        // A null or empty label is reported as "empty" so the event always has an action.
        if (TextUtils.isEmpty(label)) {
            label = "empty";
        }
        Map<String, String> data = new HitBuilders.EventBuilder()
                .setCategory("Hotspot")
                .setAction(label)
                .setLabel(mDocumentTitle + pageNumber)
                .setValue(hotSpotId)
                .build();
        sApplication.getTracker().send(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(toBundle());
    }

    /**
     * The Bundle constructor reads the same "title" key, so both must change together.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("title", mDocumentTitle);
        return bundle;
    }
}
