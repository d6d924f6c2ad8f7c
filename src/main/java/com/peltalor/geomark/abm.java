/*
 * Hosts AbmFragment in R.id.container. The fragment is added only on first creation, because after
 * recreation the fragment manager restores the one already there.
 */
package com.peltalor.geomark;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.peltalor.geomark.ui.abm.AbmFragment;

public class abm extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abm_activity);
        if (savedInstanceState == null) {
            // commitNow attaches the fragment synchronously, before onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AbmFragment.newInstance())
                    .commitNow();
        }
    }
}
