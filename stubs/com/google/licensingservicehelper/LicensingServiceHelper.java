// Stand-in for the Play licensing helper (google/play-licensing, licensingservicehelper): the real
// module binds the store's licensing service, which does not exist here. This one binds it as the
// real one does (a failed bind is an application error, a refused bind throws SecurityException),
// then ALWAYS REFUSES: every check answers dontAllow with a paywall intent that opens the app's
// store page. It holds no key and verifies no signature; the public key passed in is only kept.
package com.google.licensingservicehelper;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class LicensingServiceHelper {
    private Context context;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int checkCount;
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public LicensingServiceHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /** Answers on the main looper, as the real helper answers from its service binding. */
    public void checkLicense(LicensingServiceCallback callback) {
        if (context == null) {
            throw new IllegalStateException("helper destroyed");
        }
        checkCount++;
        Intent service = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
        if (!bound) {
            bound = context.bindService(service, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                callback.applicationError("Could not bind to the licensing service");
                return;
            }
        }
        PendingIntent paywall = createPaywallIntent();
        handler.post(() -> callback.dontAllow(paywall));
    }

    public void showPaywall(PendingIntent paywallIntent) throws IntentSender.SendIntentException {
        try {
            paywallIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (bound && context != null) {
            context.unbindService(connection);
        }
        bound = false;
        context = null;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public String getPublicKey() {
        return publicKey;
    }

    private PendingIntent createPaywallIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
