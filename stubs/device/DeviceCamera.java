/*
 * Stand-in for the phone's back camera (a device, not rebuilt here), over Robolectric's
 * ShadowCamera: it offers a phone's preview and picture sizes, flash modes and the "auto" focus
 * mode, answers autoFocus on the main looper, and hands takePicture a real JPEG of the picture
 * size set on the parameters, made from the image that the "scene" system property names, or a
 * plain frame where none is named. As on a device, takePicture stops the preview, and fails
 * while the preview is stopped. A test may take away the flash or the autofocus, let focus
 * fail, or have open refuse as a camera held by another app does.
 */
package device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    public static boolean hasFlash = true;
    public static boolean hasAutofocus = true;
    public static boolean focusSucceeds = true;
    public static boolean refusesOpen = false;

    @RealObject private Camera camera;
    private String parameters;

    public static void reset() {
        hasFlash = true;
        hasAutofocus = true;
        focusSucceeds = true;
        refusesOpen = false;
    }

    @Implementation
    protected static Camera open() {
        if (refusesOpen) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(0);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        if (this.parameters == null) {
            this.parameters = "preview-size=640x480;preview-size-values=1920x1080,1280x720,640x480"
                    + ";picture-size=4000x3000;picture-size-values=4000x3000,3264x2448,2592x1944,1600x1200,1280x960,640x480"
                    + ";picture-format=jpeg;focus-mode=" + (hasAutofocus ? "auto;focus-mode-values=auto,infinity" : "fixed;focus-mode-values=fixed")
                    + (hasFlash ? ";flash-mode=off;flash-mode-values=off,auto,on,torch" : "");
        }
        // As on a device, each call hands a copy: a change counts only once setParameters takes it.
        Camera.Parameters parameters = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, this.camera));
        parameters.unflatten(this.parameters);
        return parameters;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        this.parameters = parameters.flatten();
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(() -> this.invokeAutoFocusCallback(focusSucceeds, this.camera));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (!this.isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        this.stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, this.camera);
        }
        if (jpeg != null) {
            Camera.Size size = this.getParameters().getPictureSize();
            jpeg.onPictureTaken(jpeg(size.width, size.height), this.camera);
        }
    }

    private static byte[] jpeg(int width, int height) {
        try {
            BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = frame.createGraphics();
            String scene = System.getProperty("scene");
            if (scene != null && !scene.isEmpty()) {
                graphics.drawImage(ImageIO.read(new File(scene)), 0, 0, width, height, null);
            } else {
                graphics.setColor(Color.LIGHT_GRAY);
                graphics.fillRect(0, 0, width, height);
            }
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(frame, "jpeg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
