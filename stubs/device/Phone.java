/*
 * The phone's part of the app's start (not a test of it): under Robolectric with the device
 * stand-ins it launches MainActivity from the launcher intent, starts each activity that the app
 * starts as Android would, presses capture once the preview runs, lets focus, the delay and the
 * save run to the end, and prints each screen, the ImgRes stored and the page saved.
 * Run: mvn -B -q test -Dtest=Phone [-Dscene=IMAGE]
 */
package device;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenbelix.screnn.english.dictionary.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(getMainLooper()).idle();
            System.out.println("screen: " + activity.getClass().getSimpleName() + " " + intent.toUri(0));
            View content = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
            if (content instanceof ImageView) {
                Drawable shown = ((ImageView)content).getDrawable();
                System.out.println("shows: " + intent.getParcelableExtra(Intent.EXTRA_STREAM) + " " + shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());
            }
            View capture = activity.findViewById(R.id.capture);
            if (capture != null && !activity.isFinishing()) {
                System.out.println("ImgRes: " + application.getSharedPreferences("Settings", 0).getString("ImgRes", null));
                capture.performClick();
                for (int step = 0; step < 600 && !activity.isFinishing(); step++) {
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                }
                BitmapFactory.Options page = new BitmapFactory.Options();
                page.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(intent.getStringExtra("imgpath"), page);
                System.out.println("page saved: " + intent.getStringExtra("imgpath") + " " + page.outWidth + "x" + page.outHeight);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
