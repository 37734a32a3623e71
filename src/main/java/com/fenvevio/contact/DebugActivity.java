/*
 * Lets the user type or pick the API base URL, then hands off to RadActivity. If RAD already
 * returns a URL, the app launches at once. The three preset buttons fill the text field and then
 * simulate a start click, so every launch goes through the same empty check and setApiUrl call in
 * onClick.
 */
package com.fenvevio.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvevio.contact.util.RAD;

public class DebugActivity extends Activity implements View.OnClickListener {

    EditText editText;
    Button startButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // finish() inside startApp does not return from this method, so onCreate still runs on to
        // inflate the layout and wire the buttons.
        if (RAD.getInstance(this).getApiUrl() != null) {
            startApp();
        }

        setContentView(R.layout.debug);

        editText = (EditText) findViewById(R.id.api_url);
        startButton = (Button) findViewById(R.id.start);

        startButton.setOnClickListener(this);
        findViewById(R.id.fenvevio).setOnClickListener(this);
        findViewById(R.id.comfi).setOnClickListener(this);
        findViewById(R.id.reference).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                if (editText.getText().length() == 0)
                    Toast.makeText(this, "Enter API URL", Toast.LENGTH_LONG).show();
                else {
                    RAD.getInstance(this).setApiUrl(editText.getText().toString());
                    startApp();
                }
                break;
            case R.id.comfi:
                editText.setText("http://www.alpha.example/api/rtr/");
                // performClick runs the start case, so the preset URL is saved and the app
                // launched just as if it had been typed.
                startButton.performClick();
                break;
            case R.id.fenvevio:
                editText.setText("http://beta.example/m/app/");
                startButton.performClick();
                break;
            case R.id.reference:
                editText.setText("http://app.beta.example/app/");
                startButton.performClick();
                break;
        }
    }


    /**
     * Opens RadActivity without animation and finishes this screen so Back does not return to it.
     * overridePendingTransition(0, 0) is called after both startActivity and finish to suppress
     * the opening and the closing transitions.
     */
    private void startApp(){
        Intent i = new Intent(this, RadActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }


}
