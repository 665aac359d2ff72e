// Stand-in for Play services' OSS-licence screen: a plain list of the open-source libraries the app ships.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {
    private static final String[] LIBRARIES = {
            "AndroidX (Apache License 2.0)",
            "Material Components for Android (Apache License 2.0)",
            "ExoPlayer (Apache License 2.0)",
            "Glide (BSD, MIT and Apache License 2.0)",
            "Picasso (Apache License 2.0)",
            "Gson (Apache License 2.0)",
            "OkHttp (Apache License 2.0)",
            "Android Image Cropper (Apache License 2.0)",
            "ZoomLayout (Apache License 2.0)",
            "ColorPicker (Apache License 2.0)",
            "CircleImageView (Apache License 2.0)",
            "Commons IO (Apache License 2.0)",
            "Timber (Apache License 2.0)",
            "FFmpeg (LGPL 2.1)",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        // Rows open nothing here; the Play services screen shows a library's licence text when it
        // is tapped.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
