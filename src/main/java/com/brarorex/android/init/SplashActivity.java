/*
 * Shows a splash screen while the Controller initializes, then opens MainActivity or shows an
 * error with a retry option. A self-reposting runnable checks the Controller once a second. If an
 * initialisation exception is stored, it shows the error view and stops checking. If
 * initialisation has finished, it starts MainActivity and closes the splash. Otherwise it posts
 * itself again. tryReinitializeApp restarts initialisation and the checks, and onDestroy removes
 * any pending check.
 */
package com.brarorex.android.init;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainApplication;
import com.brarorex.device.InitialisationException;
import com.brarorex.device.controller.Controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(SplashActivity.class);

    private static final int DELAY_MILLIS = 1_000;

    private Handler handler;
    /**
     * Assigned during construction; the lambda reads this field only when it runs, and by then the
     * field holds the lambda itself, so reposting works.
     */
    private final Runnable initializedChecker = getInitializedChecker();

    private Runnable getInitializedChecker() {
        return () -> {
            InitialisationException initialisationException = Controller.getInstance().getAndClearInitialisationException();
            if (initialisationException != null) {
                showErrorMessage(initialisationException.getMessage());
            } else if (Controller.getInstance().isInitialized()) {
                showMainActivity();
            } else {
                // Checking every DELAY_MILLIS means an initialisation that takes 2.5 seconds is
                // noticed on the third check, at about 3 seconds.
                handler.postDelayed(initializedChecker, DELAY_MILLIS);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");

        int paperCutTheme = ((MainApplication) getApplication()).getPaperCutTheme();
        this.setTheme(paperCutTheme);

        setContentView(R.layout.activity_splash);

        handler = new Handler();
        handler.postDelayed(initializedChecker, DELAY_MILLIS);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Removing the pending check here means it never runs after handler has been set to null.
        handler.removeCallbacks(initializedChecker);
        handler = null;
    }

    // The Splash screen should intercept all back presses
    @Override
    public void onBackPressed() {
        logger.debug("Ignoring back press");
    }

    private void showMainActivity(){
        logger.debug("Showing main activity");

        Intent activityIntent = new Intent(this, MainActivity.class);
        startActivity(activityIntent);
        finish();
    }

    private void showErrorMessage(String errorMessage) {
        findViewById(R.id.initializationSpinnerView).setVisibility(View.GONE);
        findViewById(R.id.initializationErrorView).setVisibility(View.VISIBLE);

        TextView errorTextView = findViewById(R.id.initializationErrorMessage);
        errorTextView.setText(errorMessage);
    }

    public void tryReinitializeApp(View view) {
        findViewById(R.id.initializationErrorView).setVisibility(View.GONE);
        findViewById(R.id.initializationSpinnerView).setVisibility(View.VISIBLE);

        ((MainApplication)getApplication()).initialize();

        handler.postDelayed(initializedChecker, DELAY_MILLIS);
    }
}
