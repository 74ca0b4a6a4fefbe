/*
 * Stand-in for the window's surface behind a SurfaceView (the device's part, not rebuilt here):
 * once the view is attached and laid out its holder has a real Surface and calls surfaceCreated
 * and then surfaceChanged with the view's size, and surfaceDestroyed when the view is detached.
 */
package device;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    static class Holder extends FakeSurfaceHolder {
        Surface surface;

        @Override
        public Surface getSurface() {
            return this.surface;
        }
    }

    @Implementation
    protected SurfaceHolder getHolder() {
        return this.holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        this.view.post(() -> {
            this.holder.surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : this.holder.getCallbacks()) {
                callback.surfaceCreated(this.holder);
            }
            this.holder.emitSurfaceChanged(PixelFormat.RGBA_8888, this.view.getWidth(), this.view.getHeight());
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : this.holder.getCallbacks()) {
            callback.surfaceDestroyed(this.holder);
        }
        if (this.holder.surface != null) {
            this.holder.surface.release();
            this.holder.surface = null;
        }
    }
}
