/*
 * The screen opened by ActivitySplash and ActivityHome when there is no connection. It only shows
 * the app's no-connection message (R.string.error_nc_active_4) from its layout.
 */
package net.obvolin.activities;

import android.os.Bundle;

import net.obvolin.BaseActivity;
import net.obvolin.R;

public class ActivityNoConnection extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
    }
}
