// Stand-in for the Play licensing helper's callback (google/play-licensing, licensingservicehelper):
// same three methods; see LicensingServiceHelper.java for why it is a stand-in.
package com.google.licensingservicehelper;

import android.app.PendingIntent;

public interface LicensingServiceCallback {
    void allow(String payload);

    void dontAllow(PendingIntent paywallIntent);

    void applicationError(String errorMessage);
}
