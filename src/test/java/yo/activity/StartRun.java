/*
 * Builds an Intent from system properties and starts MainActivity through AppRun. It prints the
 * main fragment's class, the texts of any showing dialog and popup, and the texts of the decor
 * view. It then draws the decor view, with any dialog on top, into an ARGB bitmap and saves it as
 * PNG.
 */
package yo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import testing.AppRun;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs MainActivity with the intent given by the system properties
 * start.action, start.data and start.extras (k=v,k=v), prints what the screen shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        // Each comma-separated entry is split at its first '=', and entries with no '=' or an
        // empty key are skipped. So an empty property adds nothing, and a=b=c puts key a with
        // value b=c.
        for (String kv : System.getProperty("start.extras", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        MainActivity activity = AppRun.start(intent).activity;
        assertNotNull(activity.getMainFragment());
        System.out.println("screen: " + activity.getMainFragment().getClass().getSimpleName());
        Dialog dialog = AppRun.dialog();
        if (dialog != null) System.out.println("dialog: " + AppRun.texts(dialog.getWindow().getDecorView()));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // Only a popup that is still showing is reported.
        if (popup != null && popup.isShowing()) System.out.println("popup: " + AppRun.texts(popup.getContentView()));
        View root = activity.getWindow().getDecorView();
        System.out.println("texts: " + AppRun.texts(root));
        // Sizes are clamped to 1 because createBitmap rejects a zero size, as a root that has not
        // been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The dialog window is drawn over the same canvas from its top-left corner.
        if (dialog != null) dialog.getWindow().getDecorView().draw(canvas);
        new File("target").mkdirs();
        // try-with-resources closes the stream after compression.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/start.png " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
