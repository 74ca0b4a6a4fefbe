/*
 * Follows MainActivity both ways. Launched from the launcher intent, it must start
 * AndroidCameraSingle for a result, with the page path in "imgpath". Sent a page back with
 * "from"="event", it must show that image at its own size.
 */
package com.fenbelix.screnn.english.dictionary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTheCameraScreenAndShowsThePageSentBack() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The launcher intent for the package resolves to MainActivity.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        MainActivity start = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent camera = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(AndroidCameraSingle.class.getName(), camera.getComponent().getClassName());
        String imgpath = camera.getStringExtra("imgpath");
        assertEquals(new File(application.getFilesDir(), "page.jpg").getPath(), imgpath);

        // The camera screen does not run here, so a 30x40 JPEG is written at the path to act as
        // the captured page.
        try (FileOutputStream page = new FileOutputStream(imgpath)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, page);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setClass(application, MainActivity.class)
                .putExtra("from", "event").putExtra(Intent.EXTRA_STREAM, Uri.parse(imgpath));
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        // MainActivity sets the ImageView as its whole content view, so it is the first child of
        // android.R.id.content.
        ImageView view = (ImageView)((ViewGroup)shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(30, view.getDrawable().getIntrinsicWidth());
        assertEquals(40, view.getDrawable().getIntrinsicHeight());
    }
}
