package com.peltalor.geomark;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds ItemsFragment (order lines), which needs its host to implement its listener.
 */
public class pedidoActivity extends AppCompatActivity implements ItemsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
