/*
 * Shows drawer_layout and adds a MyProfileActivity fragment to R.id.container only on first
 * creation; on recreation the FragmentManager restores the existing fragment.
 */
package com.lantevo.payment;

import android.app.Activity;
import android.os.Bundle;

public class DrawerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new MyProfileActivity())
                    .commit();
        }
    }
}
