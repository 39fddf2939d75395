// Stand-in for the Zalo sign-in SDK (not served): it takes the activity results that the app hands
// on and signs nobody in.
package com.zing.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Intent;

public enum ZaloSDK {
    Instance;

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
