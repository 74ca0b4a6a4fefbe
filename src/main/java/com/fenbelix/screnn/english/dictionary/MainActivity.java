package com.fenbelix.screnn.english.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

/*
 * The app's start: opens the camera screen for a page, and shows the page that it sends back
 */
public class MainActivity extends Activity {

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = this.getIntent();
        if ("event".equals(intent.getStringExtra("from"))) {
            ImageView imageView = new ImageView(this);
            imageView.setImageURI((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
            this.setContentView(imageView);
        } else {
            Intent camera = new Intent(this, AndroidCameraSingle.class);
            camera.putExtra("imgpath", new File(this.getFilesDir(), "page.jpg").getPath());
            this.startActivityForResult(camera, 1);
        }
    }
}
