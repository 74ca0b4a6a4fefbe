/*
 * Runs a back-camera capture screen that takes one photo, writes it as a JPEG to the path in the
 * launching intent's "imgpath" extra, then hands that path to MainActivity and finishes.
 * surfaceCreated opens the camera, and surfaceChanged applies the stored flash mode and the
 * preview and picture sizes, then starts the preview. The capture button sets the shared focus
 * callback's takePicAfterFocus flag and focuses; the picture is then taken either in that callback
 * after a delay or at once when autofocus is unavailable. The JPEG callback rotates the image and
 * passes it to the SavePage task, which writes it on a worker thread, releases the camera and
 * launches MainActivity. The flash choice lives in the "Settings" preferences under "flash", and
 * uncaught exceptions go to TopExceptionHandler, which posts a report and ends the process.
 */
package com.fenbelix.screnn.english.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidCameraSingle extends Activity implements SurfaceHolder.Callback {

    /**
     * Focus states read by updateFocusIndicator; FOCUSING_SNAP_ON_FINISH is drawn the same way as
     * FOCUSING.
     */
    private static final int FOCUS_NOT_STARTED=0;
    private static final int FOCUSING=1;
    private static final int FOCUSING_SNAP_ON_FINISH=2;
    private static final int FOCUS_SUCCESS=3;
    private static final int FOCUS_FAIL=4;
    /**
     * Static, so the count is shared by every instance and survives the activity being recreated
     * within the same process; onCreate adds one each time it runs in landscape.
     */
    public static int snapcount = 0;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView mFocusRectangle;
    /**
     * Null until surfaceCreated opens it, and null again after surfaceDestroyed or
     * SavePage.onPostExecute releases it; the flash listener and setCameraFocus dereference it
     * without a check.
     */
    Camera camera;
    boolean previewing = false;
    /**
     * Set once initPreview has applied sizes to the current camera, and cleared on
     * surfaceDestroyed so a newly opened camera is sized again; startPreview does nothing while it
     * is false.
     */
    private boolean cameraConfigured = false;
    /**
     * Capture-button listener, kept in a field so it can be attached again after a picture is
     * taken.
     */
    private View.OnClickListener takepic = null;
    private int mFocusState = FOCUS_NOT_STARTED;
    PointF start = new PointF();
    final int NONE = 0;
    final int DRAG = 1;
    final int ZOOM = 2;
    int mode = NONE;
    float oldDist = 0f;
    int loopcount = 2;
    Camera.Size previewSize = null;
    Camera.Size pictureSize = null;
    Camera.PictureCallback myPictureCallback_RAW = null;
    Camera.PictureCallback myPictureCallback_JPG = null;
    Camera.ShutterCallback myShutterCallback = null;
    Context mContext = null;
    int pagecount = 0;
    LinearLayout effectDialog = null;
    /**
     * True only between a successful Camera.open and surface destruction; setCameraFocus calls
     * autoFocus only while it is set.
     */
    boolean surfacecreated = false;
    /**
     * One instance is shared by the preview tap and the capture button; its takePicAfterFocus flag
     * is what tells a plain focus apart from a focus that ends in a picture.
     */
    FocusContinuously myAutoFocusCallback = new FocusContinuously();

    /**
     * Scales so the shorter side becomes 1920 px while keeping the aspect ratio, enlarging smaller
     * images as well; for example 2448x3264 gives width 1920 and height 1920/2448*3264 = 2560. A
     * square image takes the else branch and becomes 1920x1920.
     */
    private Bitmap resizeImage(Bitmap bitmap) {
        Bitmap scaledBitmap = null;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1920, (int)(1920.0 / bitmap.getWidth() * bitmap.getHeight()), true);
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(1920.0 / bitmap.getHeight() * bitmap.getWidth()), 1920, true);
        }
        return scaledBitmap;
    }

    /**
     * Runs on the SavePage worker thread. Any write error is printed and swallowed, so
     * onPostExecute still runs and the next screen is launched even when no file was written. The
     * recycle at the end applies to the scaled copy returned by resizeImage.
     */
    public void savePage(Bitmap bitmap) {
        bitmap = this.resizeImage(bitmap);
        Bundle bundle = this.getIntent().getExtras();
        String imgFilePath = bundle.getString("imgpath");
        File file = new File(imgFilePath);
        // Any earlier file at the path is removed so the new JPEG replaces it.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            }
            finally {
                // Closing in finally releases the stream even when compress or flush throws.
                fileOutputStream.close();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }


    /**
     * Only wires views and listeners here; the camera itself is opened later, in surfaceCreated.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        // Replaces the process-wide default handler, so an uncaught exception on any thread
        // reaches TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        this.setContentView(R.layout.cameraview_single);

        ((ImageView)this.findViewById(R.id.flash_option)).setOnClickListener(new View.OnClickListener(){

            // Cycles on the stored value: "auto" applies "on", "on" applies "off", and "off"
            // applies "torch" but stores "on", which initPreview maps to torch again. There is no
            // supported-mode check here, so a mode the device rejects is dropped by
            // setCameraParameters while the preference is still saved.
            public void onClick(View view) {
                ImageView imageView;
                String flashMode = null;
                String savedFlash = null;
                Camera.Parameters parameters = AndroidCameraSingle.this.camera.getParameters();
                SharedPreferences sharedPreferences = AndroidCameraSingle.this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                String currentFlash = sharedPreferences.getString("flash", "off");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (currentFlash.equals("auto")) {
                    imageView = (ImageView)view;
                    imageView.setImageResource(R.drawable.flash_on);
                    flashMode = "on";
                    savedFlash = "on";
                } else {
                    if (currentFlash.equals("on")) {
                        imageView = (ImageView)view;
                        imageView.setImageResource(R.drawable.flash_off);
                        flashMode = "off";
                        savedFlash = "off";
                    } else {
                        if (currentFlash.equals("off")) {
                            imageView = (ImageView)view;
                            imageView.setImageResource(R.drawable.flash_on);
                            flashMode = "torch";
                            savedFlash = "on";
                        }
                    }
                }
                // flashMode stays null only when the stored value is none of the three known
                // strings; in that case neither the camera nor the preference changes.
                if (flashMode != null) {
                    parameters.setFlashMode(flashMode);
                    AndroidCameraSingle.this.setCameraParameters(parameters);
                    editor.putString("flash", savedFlash);
                    editor.commit();
                }
            }
        });

        this.effectDialog = (LinearLayout)this.findViewById(R.id.effectsdialog);
        this.mContext = this;
        this.mFocusRectangle = (ImageView)this.findViewById(R.id.focus_rectangle);
        // mFocusState starts as FOCUS_NOT_STARTED, so the "focusing" drawable is shown at first.
        this.updateFocusIndicator();
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ++snapcount;
        }
        this.surfaceView = (SurfaceView)this.findViewById(R.id.camerapreview);
        // A tap focuses without shooting, because takePicAfterFocus stays false unless the capture
        // button has set it and no picture has consumed it yet.
        this.surfaceView.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                //in manual focus call this
                AndroidCameraSingle.this.setCameraFocus(myAutoFocusCallback);
            }
        });
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        // On API 10 and below a camera preview surface needs the push-buffers type; newer
        // platforms ignore this setting.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        ((ImageView)this.findViewById(R.id.capture)).setAlpha(160);
        this.myShutterCallback = new Camera.ShutterCallback(){

            public void onShutter() {
            }
        };
        this.myPictureCallback_RAW = new Camera.PictureCallback(){

            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };
        // Runs after takePicture delivers the JPEG. Turning the flash off also puts out a torch
        // left lit during preview, and disabling the capture button blocks a second shot while
        // saving.
        this.myPictureCallback_JPG = new Camera.PictureCallback(){

            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    Camera.Parameters parameters = AndroidCameraSingle.this.camera.getParameters();
                    //Device Supports flash
                    if(parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0){

                        //Close Flash If On
                        parameters.setFlashMode("off");

                        //Set New Paramteres
                        AndroidCameraSingle.this.setCameraParameters(parameters);
                    }
                    AndroidCameraSingle.this.findViewById(R.id.capture).setEnabled(false);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Matrix matrix = new Matrix();
                    // Only landscape decodes are rotated; for example 3264x2448 becomes 2448x3264,
                    // while portrait and square images pass through as decoded.
                    matrix.postRotate(90.0f);
                    Bitmap page = bitmap;
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        page = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    // The bitmap field must be set before execute, because doInBackground reads it
                    // from there.
                    SavePage savePage = AndroidCameraSingle.this.new SavePage();
                    savePage.bitmap = page;
                    savePage.execute();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The picture comes either from FocusContinuously 1000 ms after autofocus ends, or
        // straight from setCameraFocus when "auto" focus is unsupported or the surface is not
        // created.
        this.takepic = new View.OnClickListener(){

            public void onClick(View view) {
                if (AndroidCameraSingle.this.surfaceView != null) {
                    AndroidCameraSingle.this.surfaceView.setOnTouchListener(null);
                }
                //for taking the pic in autofocus mode
                AndroidCameraSingle.this.myAutoFocusCallback.takePicAfterFocus = true;
                AndroidCameraSingle.this.setCameraFocus(myAutoFocusCallback);
            }
        };
        this.findViewById(R.id.capture).setOnClickListener(this.takepic);
    }

    /**
     * Maps mFocusState to a drawable; FOCUS_NOT_STARTED and any unknown value share the "focusing"
     * image.
     */
    private void updateFocusIndicator() {
        if (this.mFocusRectangle == null) {
            return;
        }
        if (this.mFocusState == FOCUSING || this.mFocusState == FOCUSING_SNAP_ON_FINISH) {
            this.mFocusRectangle.setImageResource(R.drawable.focus_focusing);
        } else if (this.mFocusState == FOCUS_SUCCESS) {
            this.mFocusRectangle.setImageResource(R.drawable.focus_focused);
        } else if (this.mFocusState == FOCUS_FAIL) {
            this.mFocusRectangle.setImageResource(R.drawable.focus_focus_failed);
        } else {
            this.mFocusRectangle.setImageResource(R.drawable.focus_focusing);
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // This runs on every surface change, but sizes are applied only the first time for each
        // camera opened.
        this.initPreview(width, height);
        // Starts only if initPreview left cameraConfigured set, which happens only on API 8 and
        // up.
        this.startPreview();
    }

    /*
     * start the camera preview once the camera is configured
     */
    private void startPreview() {
        try {
            if (!cameraConfigured || camera == null) return;
            this.camera.startPreview();
            this.previewing = true;
        } catch (RuntimeException e) {
            Toast.makeText(this.getApplicationContext(), "NumReceipt app cannot access your camera hardware. Please check, if your device camera is working or restart your device..", Toast.LENGTH_SHORT).show();
            this.finish();
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * attach the preview display and set up flash, preview and picture sizes
     */
    private void initPreview(int width, int height) {
        // Needs both an open camera and a surface; otherwise nothing is configured and
        // startPreview then returns early.
        if (this.camera != null && this.surfaceHolder.getSurface() != null) {
            try {
                // On failure the camera is released and nulled, so the following startPreview call
                // returns at its null check.
                this.camera.setPreviewDisplay(this.surfaceHolder);
            }
            catch (Throwable e) {
                Log.e("PreviewDemo-surfaceCallback", "Exception in setPreviewDisplay()", e);
                Toast.makeText(AndroidCameraSingle.this, e.getMessage(), Toast.LENGTH_LONG).show();
                this.camera.release();
                this.camera = null;
                return;
            }
            String flashMode = null;
            Camera.Parameters parameters = this.camera.getParameters();
            //Device Supports flash
            if(parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0){

                // Stored "on" maps to "torch" so the light stays lit during preview. An
                // unrecognised value leaves flashMode null, which contains() rejects. A mode the
                // device lacks is not applied.
                String flashPref = this.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("flash", "off");
                ImageView imageView = (ImageView)this.findViewById(R.id.flash_option);
                if (flashPref.equals("auto")) {
                    imageView.setImageResource(R.drawable.flash_auto);
                    flashMode = "auto";
                } else {
                    if (flashPref.equals("on")) {
                        imageView.setImageResource(R.drawable.flash_on);
                        flashMode = "torch";
                    } else {
                        if (flashPref.equals("off")) {
                            imageView.setImageResource(R.drawable.flash_off);
                            flashMode = "off";
                        }
                    }
                }
                if (parameters.getSupportedFlashModes().contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    this.setCameraParameters(parameters);
                }

            }else{
                //Hide Flash Button
                findViewById(R.id.toptabs).setVisibility(View.GONE);
            }
            // The flash above is applied on every surface change, but sizes only once for each
            // opened camera.
            if (!this.cameraConfigured) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Parameters are read again so the sizes are set on what the camera reports
                    // after the flash change.
                    parameters = this.camera.getParameters();
                    // The preview size is matched to the screen; getSmallestPictureSize also saves
                    // the chosen size under "ImgRes". A null from either call leaves that size
                    // unchanged.
                    this.previewSize = this.getOptimalPreviewSize(parameters);
                    this.pictureSize = this.getSmallestPictureSize(parameters);
                    if (this.previewSize != null) {
                        parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
                    }
                    if (this.pictureSize != null) {
                        parameters.setPictureSize(this.pictureSize.width, this.pictureSize.height);
                    }
                    // If setParameters throws, setCameraParameters swallows it and
                    // cameraConfigured is still set, so the sizes are not retried until the camera
                    // is reopened.
                    this.setCameraParameters(parameters);
                    this.cameraConfigured = true;
                }

            }

        }
    }

    /*
     * Computes a sample size so the decoded image fits within the requested bounds
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Compares the long side with reqHeight and the short side with reqWidth, both of which
        // must be above zero. Example: a 3264x2448 image with reqWidth 960 and reqHeight 1280
        // gives integer quotients 2 and 2; the first is not larger, so round(2448/960 = 2.55) = 3
        // is returned. An image already within bounds returns 1.
        int inSampleSize = 1;
        int longSide = options.outHeight;
        int shortSide = options.outWidth;
        if (options.outHeight < options.outWidth) {
            longSide = options.outWidth;
            shortSide = options.outHeight;
        }
        if (longSide > reqHeight || shortSide > reqWidth) {
            inSampleSize = longSide / reqHeight > shortSide / reqWidth ? Math.round((float)longSide / ((float)reqHeight)) : Math.round((float)shortSide / ((float)reqWidth));
        }
        return inSampleSize;
    }

    /**
     * Returns the supported preview size with the largest area; width and height are not used,
     * ties keep the earlier entry, and an empty list throws at get(0).
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        List list = parameters.getSupportedPreviewSizes();
        Camera.Size size = (Camera.Size)list.get(0);
        int index = 1;
        while (index < list.size()) {
            Camera.Size size2 = size;
            if (((Camera.Size)list.get(index)).width * ((Camera.Size)list.get(index)).height > size.width * size.height) {
                size2 = (Camera.Size)list.get(index);
            }
            ++index;
            size = size2;
        }
        return size;
    }

    /**
     * The target ratio is the screen's width over height, so it changes with orientation. Step 1
     * accepts sizes within 0.2 of it; with a 1080x1920 portrait screen the target is 0.5625, so a
     * 1920x1080 size (ratio 1.78) fails and step 2 picks the height closest to 1920. With strict
     * comparisons the first of equal candidates wins, and an empty list returns null.
     */
    public Camera.Size getOptimalPreviewSize(Camera.Parameters parameters) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        double targetRatio = (double)screenWidth / (double)screenHeight;
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        double minDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;
        Camera.Size optimalSize = null;
        //-------- Step 1: Find Size Closest to screen Height and width -----------------
        for (Camera.Size size2 : list) {
            double ratio = (double)size2.width / (double)size2.height;
            if (Math.abs(ratio - targetRatio) <= 0.2 && Math.abs(size2.height - screenHeight) < minDiff) {
                minDiff = Math.abs(size2.height - screenHeight);
                optimalSize = size2;
            }
        }
        if (optimalSize == null) {
            //------------- Step 2: Find Size Closest to Screen Height -------------------
            for (Camera.Size size3 : list) {
                if (Math.abs(size3.height - screenHeight) < minHeightDiff) {
                    minHeightDiff = Math.abs(size3.height - screenHeight);
                    optimalSize = size3;
                }
            }
        }
        return optimalSize;
    }

    /**
     * Same largest-area choice as getBestPreviewSize, applied to picture sizes.
     */
    private Camera.Size getBestPictureSize(int width, int height, Camera.Parameters parameters) {
        List list = parameters.getSupportedPictureSizes();
        Camera.Size size = (Camera.Size)list.get(0);
        int index = 1;
        while (index < list.size()) {
            Camera.Size size2 = size;
            if (((Camera.Size)list.get(index)).width * ((Camera.Size)list.get(index)).height > size.width * size.height) {
                size2 = (Camera.Size)list.get(index);
            }
            ++index;
            size = size2;
        }
        return size;
    }

    /**
     * Both lists are wrapped and sorted widest first; the starting best pair is the two widest
     * sizes, and bestRatio is their area ratio, which is always at least 1. Either list being
     * empty throws at get(0).
     */
    private Camera.Parameters getBestPreviewPictureSize(Camera.Parameters parameters) {
        List list = parameters.getSupportedPreviewSizes();
        List list2 = parameters.getSupportedPictureSizes();
        ArrayList arrayList = new ArrayList();
        for (int n = 0; n < list2.size(); ++n) {
            PictureSize pictureSize = new PictureSize();
            pictureSize.cs = (Camera.Size)list2.get(n);
            arrayList.add(pictureSize);
        }
        Collections.sort(arrayList);
        ArrayList arrayList2 = new ArrayList();
        for (int n2 = 0; n2 < list.size(); ++n2) {
            PictureSize pictureSize = new PictureSize();
            pictureSize.cs = (Camera.Size)list.get(n2);
            arrayList2.add(pictureSize);
        }
        Collections.sort(arrayList2);
        float f = ((PictureSize)arrayList.get(0)).cs.width * ((PictureSize)arrayList.get(0)).cs.height;
        float f2 = ((PictureSize)arrayList2.get(0)).cs.width * ((PictureSize)arrayList2.get(0)).cs.height;
        // ratio between the largest picture and the largest preview area
        float bestRatio = f > f2 ? f / f2 : f2 / f;
        Camera.Size previewBest = ((PictureSize)arrayList2.get(0)).cs;
        Camera.Size pictureBest = ((PictureSize)arrayList.get(0)).cs;
        for (int n3 = 0; n3 < arrayList.size(); ++n3) {
            // The inner loop runs only while the current best picture's long side exceeds 2560.
            // Each candidate product in it multiplies that entry's width by the height of the
            // first, widest entry in the same list.
            for (int n4 = 0; n4 < arrayList2.size() && (pictureBest.height < pictureBest.width ? pictureBest.width > 2560 : pictureBest.height > 2560); ++n4) {
                float f3 = ((PictureSize)arrayList.get(n3)).cs.width * ((PictureSize)arrayList.get(0)).cs.height;
                float f4 = ((PictureSize)arrayList2.get(n4)).cs.width * ((PictureSize)arrayList2.get(0)).cs.height;
                float ratio = f4 / f3;
                if (f3 > f4) {
                    ratio = f3 / f4;
                }
                if (ratio < bestRatio) {
                    pictureBest = ((PictureSize)arrayList.get(n3)).cs;
                    previewBest = ((PictureSize)arrayList2.get(n4)).cs;
                    bestRatio = ratio;
                }
            }
            // Stops searching once the chosen picture's long side is 2560 or less.
            if (pictureBest.height < pictureBest.width ? pictureBest.width <= 2560 : pictureBest.height <= 2560) {
                break;
            }
        }
        parameters.setPictureSize(pictureBest.width, pictureBest.height);
        parameters.setPreviewSize(previewBest.width, previewBest.height);
        return parameters;
    }

    /**
     * The result is the first entry of getSupportedPreviewSizes as reported, taken before the
     * sort; the sorted scan below does not change it.
     */
    private Camera.Size getBestPreviewSizef(int width, int height, Camera.Parameters parameters) {
        List list = parameters.getSupportedPreviewSizes();
        Camera.Size size2 = (Camera.Size)list.get(0);
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < list.size(); ++i) {
            PictureSize pictureSize = new PictureSize();
            pictureSize.cs = (Camera.Size)list.get(i);
            arrayList.add(pictureSize);
        }
        Collections.sort(arrayList);
        for (int k = 0; k < arrayList.size(); ++k) {
            Camera.Size size3 = ((PictureSize)arrayList.get(k)).cs;
            if (size3.height < size3.width ? size3.width <= 2560 : size3.height <= 2560) {
                break;
            }
        }
        return size2;
    }

    /**
     * Unlike the other overload, the target ratio here is height over width, with a 0.1 tolerance.
     * With width 1080 and height 1920 the target is 1.78, which 1920x1080 matches. A null list
     * returns null, and the fallback picks the size whose height is closest to the given height.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> collection, int width, int height) {
        double targetRatio = (double)height / (double)width;
        Camera.Size optimalSize = null;
        if (collection == null) {
            return null;
        }
        double minDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;
        for (Camera.Size size2 : collection) {
            double ratio = (double)size2.width / (double)size2.height;
            if (Math.abs(ratio - targetRatio) > 0.1 || !(Math.abs(size2.height - height) < minDiff)) {
                continue;
            }
            minDiff = Math.abs(size2.height - height);
            optimalSize = size2;
        }
        if (optimalSize == null) {
            for (Camera.Size size3 : collection) {
                if (Math.abs(size3.height - height) < minHeightDiff) {
                    minHeightDiff = Math.abs(size3.height - height);
                    optimalSize = size3;
                }
            }
        }
        return optimalSize;
    }

    /*
     * sizes are sorted by width, largest first; picks the size two steps larger than
     * the first one fitting within 1280 px, falling back to smaller ones
     */
    private Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
        List sizes = parameters.getSupportedPictureSizes();
        ArrayList arrPS = new ArrayList();
        for (int i = 0 ; i < sizes.size() ; i++){
            PictureSize ps = new PictureSize();
            ps.cs = (Camera.Size)sizes.get(i);
            arrPS.add(ps);
        }
        Collections.sort(arrPS);
        Camera.Size smallSize = null;
        Camera.Size mediumSize = null;
        Camera.Size olderSize = null;
        Camera.Size largeSize;

        // Walks the widest-first list while shifting the last three too-large sizes down. Example
        // with widths 4160, 3264, 2592, 1920, 1280, 640: the loop breaks at k=4 (1280), and
        // smallSize then holds the entry at index 2, 2592. If nothing fits within 1280, the shift
        // after the loop picks the third entry from the end.
        int k = 0;
        while (true) {
            if (k >= arrPS.size()) {
                largeSize = mediumSize;
                mediumSize = smallSize;
                smallSize = olderSize;
                break;
            }
            largeSize = ((PictureSize)arrPS.get(k)).cs;
            if (largeSize.height < largeSize.width ? largeSize.width <= 1280 : largeSize.height <= 1280) {
                break;
            }
            ++k;
            olderSize = smallSize;
            smallSize = mediumSize;
            mediumSize = largeSize;
        }
        // Handles the case where fewer than two sizes came before the break: with one, the widest
        // size is used; at k=0, the size that fit is used. An empty list leaves smallSize null and
        // throws below.
        if (smallSize == null) {
            if (mediumSize != null) {
                smallSize = mediumSize;
            } else {
                smallSize = largeSize;
            }
        }

        SharedPreferences.Editor editor = this.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        // Stored as height then width, for example "H:W:1944*2592"; commit writes it
        // synchronously.
        editor.putString("ImgRes", "H:W:"+smallSize.height+"*"+smallSize.width);
        editor.commit();
        return smallSize;
    }
    /*
     *open the camera for preview
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            //Opens a camera service and get the firstcamera found
            this.camera = Camera.open();
            if (this.camera == null) {
                // The device has no back-facing camera.
                throw new RuntimeException("no back-facing camera");
            }
            this.surfacecreated = true;
        } catch (RuntimeException e) {
            Toast.makeText(this.getApplicationContext(), "NumReceipt app cannot access your camera hardware. Please check, if your device camera is working or restart your device..", Toast.LENGTH_SHORT).show();
            this.finish();
            e.printStackTrace();
        }
    }
    /*
     * on destroy this function called
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing cameraConfigured here makes initPreview size the next opened camera again.
        // After SavePage has already released the camera, only surfacecreated is reset.
        if (this.camera != null) {
            this.camera.stopPreview();
            this.clearFocusState();
            this.camera.release();
            this.camera = null;
            this.previewing = false;
            this.cameraConfigured = false;
        }
        this.surfacecreated = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wraps a Camera.Size so sizes can be sorted. compareTo returns other.width minus this.width,
     * so wider sizes sort first; heights are ignored, and equal widths keep their input order
     * because Collections.sort is stable.
     */
    class PictureSize implements Comparable<PictureSize> {
        Camera.Size cs = null;

        PictureSize() {
        }

        @Override
        public int compareTo(PictureSize pictureSize) {
            // this used to sort the preview and picture size array
            return pictureSize.cs.width - this.cs.width;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, while doInBackground writes the file on
     * a worker thread; the overlay covers the screen during the save.
     */
    public class SavePage extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap = null;

        protected void onPreExecute() {
            AndroidCameraSingle.this.effectDialog.setVisibility(View.VISIBLE);
            AndroidCameraSingle.this.mFocusRectangle.setVisibility(View.GONE);
            super.onPreExecute();
        }

        protected Void doInBackground(Void ... voids) {
            AndroidCameraSingle.this.savePage(this.bitmap);
            return null;
        }

        protected void onPostExecute(Void result) {
            AndroidCameraSingle.this.effectDialog.setVisibility(View.GONE);
            AndroidCameraSingle.this.mFocusRectangle.setVisibility(View.VISIBLE);
            ++AndroidCameraSingle.this.pagecount;
            // The camera is released here, before the activity finishes, so the later
            // surfaceDestroyed call finds it null and skips its own release.
            if (AndroidCameraSingle.this.camera != null) {
                AndroidCameraSingle.this.camera.stopPreview();
                AndroidCameraSingle.this.camera.release();
                AndroidCameraSingle.this.camera = null;
            }
            AndroidCameraSingle.this.previewing = false;
            // The result is set before finish so the caller receives RESULT_OK.
            AndroidCameraSingle.this.setResult(Activity.RESULT_OK);
            // The same "imgpath" string is used both as the intent data and as EXTRA_STREAM for
            // MainActivity.
            Uri uri = Uri.parse(AndroidCameraSingle.this.getIntent().getExtras().getString("imgpath"));
            Intent intent = new Intent(Intent.ACTION_SEND, uri, AndroidCameraSingle.this, MainActivity.class);
            intent.setType("image/png");
            intent.putExtra("from", "event");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidCameraSingle.this.startActivity(intent);
            AndroidCameraSingle.this.finish();
            super.onPostExecute(result);
        }

    }

    /**
     * Used when the surface is destroyed, so the indicator returns to the "focusing" image.
     */
    private void clearFocusState() {
        this.mFocusState = FOCUS_NOT_STARTED;
        this.updateFocusIndicator();
    }
    /*
         * OnClick on preview to excute this function
     */
    public void setCameraFocus(Camera.AutoFocusCallback myAutoFocusCallback) {

        // With "auto" focus supported and the surface created, focusing is asynchronous and the
        // result comes to onAutoFocus. Otherwise, a pending capture shoots at once and clears the
        // flag; a plain tap leaves the state as FOCUSING. The else branch casts the argument, so
        // it must be a FocusContinuously.
        this.mFocusState = FOCUSING;
        this.updateFocusIndicator();
        Camera.Parameters parameters = this.camera.getParameters();
        List<String> list = parameters.getSupportedFocusModes();
        if (list != null && list.contains("auto") && this.surfacecreated) {
            this.camera.autoFocus(myAutoFocusCallback);
        }  else {
            FocusContinuously autoFocusCallback = (FocusContinuously) myAutoFocusCallback;
            if (autoFocusCallback.takePicAfterFocus) {
                this.camera.takePicture(this.myShutterCallback, this.myPictureCallback_RAW, this.myPictureCallback_JPG);
                // The capture listener is attached again after each shot, in the same way
                // onAutoFocus does.
                this.findViewById(R.id.capture).setOnClickListener(this.takepic);
                autoFocusCallback.takePicAfterFocus = false;
            }
        }
    }

    /**
     * Camera.setParameters throws a RuntimeException on values the device rejects; catching it
     * here keeps the camera's previous settings and lets callers carry on.
     */
    private void setCameraParameters(Camera.Parameters parameters) {
        try {
            this.camera.setParameters(parameters);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setDoOutput makes the connection send the report as the request body. The response is read
     * only so it can be logged, and System.exit runs whether or not sending failed.
     */
    private void saveCrash(String report) {
        try {
            Log.e("", "before send crash");
            URLConnection connection = new URL("http://crashreports.example/sendmsg").openConnection();
            connection.setDoOutput(true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
            outputStreamWriter.write(report);
            outputStreamWriter.flush();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            Log.e("", "result:" + stringBuilder.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    class FocusContinuously
            implements Camera.AutoFocusCallback {
        /**
         * Set by the capture button and cleared once a picture is taken, in setCameraFocus or in
         * the delayed runnable.
         */
        boolean takePicAfterFocus = false;

        FocusContinuously() {
        }
        /*
         *  For taking the pic in manual focus mode
         */
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The picture is taken 1000 ms after focus ends, whether or not focus succeeded. The
            // flag is cleared only if the camera is still open when the delay runs, and a later
            // focus during the delay takes no second picture.
            if (this.takePicAfterFocus) {
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {

                        if (AndroidCameraSingle.this.camera != null && takePicAfterFocus) {
                            AndroidCameraSingle.this.camera.takePicture(AndroidCameraSingle.this.myShutterCallback, AndroidCameraSingle.this.myPictureCallback_RAW, AndroidCameraSingle.this.myPictureCallback_JPG);
                            AndroidCameraSingle.this.findViewById(R.id.capture).setOnClickListener(AndroidCameraSingle.this.takepic);
                            takePicAfterFocus = false;
                        }
                    }
                }, 1000);
            }
            // The indicator is updated right away, before the delayed picture is taken.
            if (success) {
                AndroidCameraSingle.this.mFocusState = FOCUS_SUCCESS;
            } else {
                AndroidCameraSingle.this.mFocusState = FOCUS_FAIL;
            }
            AndroidCameraSingle.this.updateFocusIndicator();
        }
    }

    /**
     * Installed from onCreate as the default handler for every thread.
     */
    public class TopExceptionHandler
            implements Thread.UncaughtExceptionHandler {
        public TopExceptionHandler(Activity activity) {
            Thread.getDefaultUncaughtExceptionHandler();
        }

        public void uncaughtException(Thread thread, Throwable throwable) {
            // The preference is committed synchronously, so it is written before the process exits
            // below.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AndroidCameraSingle.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("prefcameraOption", "2");
            editor.commit();
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            String report = throwable.toString() + "\n\n";
            report += "--------- Stack trace ---------\n\n";
            // The report holds the exception text, every stack frame, then one level of cause with
            // its frames; deeper causes are not included.
            for (int i = 0; i < stackTrace.length; ++i) {
                report += "    " + stackTrace[i].toString() + "\n";
            }
            report += "-------------------------------\n\n";
            report += "--------- Cause ---------\n\n";
            Throwable cause = throwable.getCause();
            if (cause != null) {
                report += cause.toString() + "\n\n";
                StackTraceElement[] causeTrace = cause.getStackTrace();
                for (int i = 0; i < causeTrace.length; ++i) {
                    report += "    " + causeTrace[i].toString() + "\n";
                }
            }
            report += "-------------------------------\n\n";
            Log.e("Report ::", "Report" + report);
            try {
                // saveCrash always ends the process, so the toast below is reached only when
                // something throws before it is called, such as the package lookup.
                String appInfo = "AppName=OCRFCAMERA&Version=" + AndroidCameraSingle.this.getPackageManager().getPackageInfo(AndroidCameraSingle.this.getPackageName(), 0).versionName;
                report = appInfo + "&CrashLog=" + report;
                // The UI thread may send it too, as the process ends next.
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                AndroidCameraSingle.this.saveCrash(report);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(AndroidCameraSingle.this, "some issue while capture picture,please try again.", Toast.LENGTH_LONG).show();
            System.exit(0);
        }
    }


}
