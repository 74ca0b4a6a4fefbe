/*
 * Drives the camera screen under Robolectric, with DeviceCamera and DeviceSurfaceView playing the
 * camera and the surface. It checks what the screen sets on the camera, stores in the "Settings"
 * preferences, shows in its icons and writes to imgpath. Most tests build the screen through
 * start() and idle the main looper so the surface callbacks run and the preview starts.
 * DeviceCamera's static switches are set before start() and are restored after every test by
 * resetCamera. Saving the page goes through AsyncTask, and several tests replace its executor to
 * watch the save, hold it back or run it at once.
 */
package com.fenbelix.screnn.english.dictionary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import device.DeviceCamera;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidCameraSingleTest {
    /**
     * This is the same path MainActivity puts in the "imgpath" extra, so the capture tests can
     * read back the page written there.
     */
    private final String imgpath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.jpg").getPath();
    /**
     * Mode 0 is MODE_PRIVATE. Tests write "flash" here before start() to choose the stored flash,
     * and they read "flash" and "ImgRes" back after the screen runs.
     */
    private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    private ActivityController<AndroidCameraSingle> controller;

    /**
     * DeviceCamera's switches are static, so without this a value set by one test would carry into
     * the next.
     */
    @After
    public void resetCamera() {
        DeviceCamera.reset();
    }

    private AndroidCameraSingle start() {
        this.controller = Robolectric.buildActivity(AndroidCameraSingle.class, new Intent().putExtra("imgpath", this.imgpath)).setup();
        // DeviceSurfaceView posts surfaceCreated and surfaceChanged from onAttachedToWindow. Until
        // the looper runs that post, the camera is not previewing.
        shadowOf(getMainLooper()).idle();
        return this.controller.get();
    }

    /**
     * Returns the drawable resource id that the ImageView was last given, so icons compare as
     * R.drawable ids.
     */
    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewStartsWithSizesForTheScreenAndTheStoredFlash() {
        this.settings.edit().putString("flash", "on").commit();
        AndroidCameraSingle activity = this.start();
        Camera.Parameters parameters = activity.camera.getParameters();
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertEquals(((SurfaceView)activity.findViewById(R.id.camerapreview)).getHolder(), shadowOf(activity.camera).getPreviewDisplay());
        // Of the preview sizes DeviceCamera offers (1920x1080, 1280x720 and 640x480), 640x480 is
        // expected. The picture size is expected to be 2592x1944 rather than the 4000x3000
        // default, and ImgRes stores it height first as "H:W:1944*2592".
        assertEquals("640x480", parameters.get("preview-size"));
        assertEquals("2592x1944", parameters.get("picture-size"));
        assertEquals("H:W:1944*2592", this.settings.getString("ImgRes", null));
        // A stored "on" shows up on the camera as "torch" mode while the preview runs.
        assertEquals("torch", parameters.getFlashMode());
        assertEquals(R.drawable.flash_on, icon(activity, R.id.flash_option));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toptabs).getVisibility());
    }

    @Test
    public void cameraWithoutFlashHidesTheFlashTab() {
        // With no flash, DeviceCamera leaves the flash-mode keys out of the parameters. The tab
        // row is expected to disappear, but the preview still starts.
        DeviceCamera.hasFlash = false;
        AndroidCameraSingle activity = this.start();
        assertEquals(View.GONE, activity.findViewById(R.id.toptabs).getVisibility());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    @Test
    public void cameraThatCannotOpenGivesTheToastAndFinishes() {
        // Makes open() throw, as it does for a camera held elsewhere. The screen must report this
        // with a toast and finish.
        DeviceCamera.refusesOpen = true;
        AndroidCameraSingle activity = this.start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("NumReceipt app cannot access your camera"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashTapCyclesTheStoredSettingAndTheCamera() {
        AndroidCameraSingle activity = this.start();
        View flash = activity.findViewById(R.id.flash_option);
        // With nothing stored, the first tap stores "on" and sets "torch". The second tap goes to
        // "off".
        flash.performClick();
        assertEquals("on", this.settings.getString("flash", null));
        assertEquals("torch", activity.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, icon(activity, R.id.flash_option));
        flash.performClick();
        assertEquals("off", this.settings.getString("flash", null));
        assertEquals("off", activity.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off, icon(activity, R.id.flash_option));
        // Starting from a stored "auto", a tap stores "on" but sets flash mode "on", not "torch".
        this.settings.edit().putString("flash", "auto").commit();
        flash.performClick();
        assertEquals("on", this.settings.getString("flash", null));
        assertEquals("on", activity.camera.getParameters().getFlashMode());
    }

    @Test
    public void tapOnPreviewFocusesAndShowsTheAnswer() {
        AndroidCameraSingle activity = this.start();
        activity.findViewById(R.id.camerapreview).performClick();
        // The focusing icon appears at once. DeviceCamera answers autofocus through a post on the
        // main looper, so the result icon only appears after idle().
        assertEquals(R.drawable.focus_focusing, icon(activity, R.id.focus_rectangle));
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.focus_focused, icon(activity, R.id.focus_rectangle));
        DeviceCamera.focusSucceeds = false;
        activity.findViewById(R.id.camerapreview).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.focus_focus_failed, icon(activity, R.id.focus_rectangle));
    }

    @Test
    public void captureSavesThePortraitPageAndSendsItToMainActivity() {
        this.settings.edit().putString("flash", "on").commit();
        AndroidCameraSingle activity = this.start();
        Camera camera = activity.camera;
        // A value of -1 means the save task has not reached the executor yet. Otherwise it holds
        // the dialog's visibility at the moment the save is handed off.
        int[] dialogWhileSaving = {-1};
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            dialogWhileSaving[0] = activity.findViewById(R.id.effectsdialog).getVisibility();
            task.run();
        });
        activity.findViewById(R.id.capture).performClick();
        // The focus answer runs inside these 999 ms, yet the save must not have started. It starts
        // exactly at 1000 ms after the click.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(-1, dialogWhileSaving[0]);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, dialogWhileSaving[0]);
        // The flash is expected to be off after the shot, even though "on" is still stored.
        assertEquals("off", camera.getParameters().getFlashMode());
        BitmapFactory.Options page = new BitmapFactory.Options();
        page.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.imgpath, page);
        // The 2592x1944 landscape picture must come out upright and scaled to 1920x2560, which
        // keeps the 3:4 ratio.
        assertEquals(1920, page.outWidth);
        assertEquals(2560, page.outHeight);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        assertEquals("event", sent.getStringExtra("from"));
        assertEquals(Uri.parse(this.imgpath), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Only the NEW_TASK bit is checked, since other flags may also be set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void tapDuringTheDelayAfterFocusTakesNoSecondPicture() {
        AndroidCameraSingle activity = this.start();
        List<Runnable> saves = new ArrayList<>();
        // Save tasks are collected instead of run, so they can be counted.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        activity.findViewById(R.id.capture).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // This tap on the preview lands 500 ms into the 1000 ms wait after focus. Over the full
        // 2000 ms, exactly one save must be queued.
        activity.findViewById(R.id.camerapreview).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, saves.size());
    }

    @Test
    public void captureWithoutAutofocusTakesThePictureAtOnce() {
        // Without autofocus the focus mode is "fixed", and the picture is expected without
        // waiting. The save runs inline, so the file exists straight after the click with no
        // looper idling.
        DeviceCamera.hasAutofocus = false;
        AndroidCameraSingle activity = this.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.capture).performClick();
        assertTrue(new File(this.imgpath).exists());
    }

    @Test
    public void destroyedSurfaceReleasesTheCameraAndResetsTheIndicator() {
        AndroidCameraSingle activity = this.start();
        Camera camera = activity.camera;
        activity.findViewById(R.id.camerapreview).performClick();
        shadowOf(getMainLooper()).idle();
        // Detaching the views makes DeviceSurfaceView call surfaceDestroyed. The camera must then
        // be released, stopped and cleared, and the indicator must return from "focused" to
        // "focusing".
        this.controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        assertNull(activity.camera);
        assertEquals(R.drawable.focus_focusing, icon(activity, R.id.focus_rectangle));
    }

    @Test
    public void sampleSizeFitsTheLongAndShortSides() {
        // The activity is only constructed, not created, so no camera is opened for this plain
        // calculation.
        AndroidCameraSingle activity = Robolectric.buildActivity(AndroidCameraSingle.class).get();
        // Orientation does not matter: 4000x3000 and 3000x4000 both give 3 against 1080x1920. A
        // thin 5000x1000 also gives 3, and 1000x800, which is smaller than both sides, gives 1.
        assertEquals(3, sampleSize(activity, 4000, 3000));
        assertEquals(3, sampleSize(activity, 3000, 4000));
        assertEquals(3, sampleSize(activity, 5000, 1000));
        assertEquals(1, sampleSize(activity, 1000, 800));
    }

    /**
     * Fills only outWidth and outHeight, as a decode with inJustDecodeBounds would.
     */
    private static int sampleSize(AndroidCameraSingle activity, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return activity.calculateInSampleSize(options, 1080, 1920);
    }
}
