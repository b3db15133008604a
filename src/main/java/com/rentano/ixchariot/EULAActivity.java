/*
 * Gates the endpoint screen behind license acceptance, which is stored as a flag in the data model
 * shared through the application object. If the flag is already set, onCreate forwards straight to
 * EndpointActivity; otherwise it shows the bundled eula.txt asset. Accepting sets the flag,
 * persists it, and forwards. Rejecting launches EndpointActivity with the "Exit me" extra, and
 * that activity then ends the task and the process.
 */
package com.rentano.ixchariot;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class EULAActivity extends AppCompatActivity {
    private TextView tvEULAContent;

    private EndpointApplication epApp = null;
    private DataModel dataModel = null;

    private void HandleEULAAccepted() {
        Intent i = new Intent(this, EndpointActivity.class);
        // Starting in a cleared new task drops this activity from the back stack, so Back on the
        // endpoint screen cannot return to the license page.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        epApp = (EndpointApplication) getApplication();

        dataModel = epApp.getDataModel();
        if (!dataModel.eulaAccepted) {

            setContentView(R.layout.eula);
                    
            // Don't allow landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Set title
            getSupportActionBar().setTitle(R.string.eula_title_text);

            tvEULAContent = findViewById(R.id.eula_content);

            Resources resources = EndpointApplication.getContext().getResources();
            AssetManager assetManager = resources.getAssets();

            InputStream inputStream = null;
            try {
                inputStream = assetManager.open("eula.txt", AssetManager.ACCESS_BUFFER);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The "\\Z" delimiter makes Scanner return everything up to the end of input as one
            // token, so the whole file becomes a single string.
            String eulaContent = new Scanner(inputStream).useDelimiter("\\Z").next();
            tvEULAContent.setText(eulaContent);
        } else {
            HandleEULAAccepted();
        }
    }

    public void onClickEULAAccept(View v) {
        // The flag is persisted before forwarding, so the next onCreate skips the license layout
        // entirely.
        dataModel.eulaAccepted = true;

        epApp.saveDataModel();
        HandleEULAAccepted();
    }

    public void onClickEULAReject(View v) {
        Intent i = new Intent(this, EndpointActivity.class);

        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("Exit me", true);
        startActivity(i);

        finishAndRemoveTask();
    }
}
