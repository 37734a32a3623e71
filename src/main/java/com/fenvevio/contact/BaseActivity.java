package com.fenvevio.contact;

import android.app.Activity;
import android.os.Bundle;

import com.fenvevio.contact.util.API;

/**
 * Every activity that calls the API extends this, so that API is initialized before its first use.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        API.initialize(this);
    }
}
