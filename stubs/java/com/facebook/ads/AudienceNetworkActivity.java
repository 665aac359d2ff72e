// Stand-in for Facebook Audience Network's ad activity (only named in a type check; never started).
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {}
