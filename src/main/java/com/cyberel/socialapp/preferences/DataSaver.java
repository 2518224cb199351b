/*
 * Settings screen for data use, with one master switch and three choice rows for video autoplay,
 * GIF autoplay and high-quality images. All values live in PreferenceManager. The switch is a
 * boolean under DATA_SAVER_MODE, and each choice is a string index: 0 Always, 1 Only on Wi-Fi, 2
 * Never. onCreate fills the status labels, restores the switch and the rows that depend on it,
 * then attaches listeners. The switch listener saves each change at once and enables or disables
 * the rows. Each row opens a single-choice dialog that saves the picked index and refreshes its
 * label.
 */
package com.cyberel.socialapp.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import store.innovativedeveloper.socialapp.R;

public class DataSaver extends AppCompatActivity {
    Toolbar toolbar;
    PreferenceManager preferenceManager;

    SwitchCompat btnDataSaving;
    /**
     * dataSavingView is the tappable row around the switch. The other four views are disabled
     * while data saving is on.
     */
    View autoPlayVideo, autoPlayGIF, highQualityImages, dataSavingView2, dataSavingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_saver);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        preferenceManager = new PreferenceManager(this);
        btnDataSaving = findViewById(R.id.btnDataSaving);
        dataSavingView = findViewById(R.id.dataSavingView);
        dataSavingView2 = findViewById(R.id.dataSaverView2);
        autoPlayVideo = findViewById(R.id.viewAutoPlayVideo);
        autoPlayGIF = findViewById(R.id.viewAutoPlayGIF);
        highQualityImages = findViewById(R.id.viewHighQualityImage);

        dataSavingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the switch to the opposite of the stored value. The switch listener keeps
                // that value equal to the switch state, so tapping the row toggles the switch and
                // runs the listener just like a direct tap.
                btnDataSaving.setChecked(!preferenceManager.getSetting(PreferenceManager.DATA_SAVER_MODE, false));
            }
        });

        // Labels are filled from the stored values before any interaction. A missing value counts
        // as "0", which is shown as Always.
        updateAutoPlayView();
        updateAutoPlayGIFView();
        updateHighQualityView();

        btnDataSaving.setChecked(preferenceManager.getSetting(PreferenceManager.DATA_SAVER_MODE, false));
        // The listener does not see this restore, so the rows take the stored state here.
        dataSavingView2.setEnabled(!btnDataSaving.isChecked());
        autoPlayVideo.setEnabled(!btnDataSaving.isChecked());
        autoPlayGIF.setEnabled(!btnDataSaving.isChecked());
        highQualityImages.setEnabled(!btnDataSaving.isChecked());
        // Each change is committed at once. The four dependent rows then follow the new state:
        // checked disables them and unchecked enables them, with a toast in both cases.
        btnDataSaving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferenceManager.updateSettings(PreferenceManager.DATA_SAVER_MODE, isChecked);
                if (isChecked) {
                    Toast.makeText(DataSaver.this, "Data saving mode enabled.", Toast.LENGTH_SHORT).show();

                    dataSavingView2.setEnabled(false);
                    autoPlayVideo.setEnabled(false);
                    autoPlayGIF.setEnabled(false);
                    highQualityImages.setEnabled(false);
                } else {
                    Toast.makeText(DataSaver.this, "Data saving mode has been disabled.", Toast.LENGTH_SHORT).show();

                    dataSavingView2.setEnabled(true);
                    autoPlayVideo.setEnabled(true);
                    autoPlayGIF.setEnabled(true);
                    highQualityImages.setEnabled(true);
                }
            }
        });

        autoPlayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored string index preselects the matching dialog item; for example, "1"
                // marks the second entry. The clicked position i is saved back as a string in the
                // same 0 to 2 scheme, so the dialog order must match the labels in
                // updateAutoPlayView. The value must be numeric, because Integer.parseInt throws
                // on anything else.
                int selected = Integer.parseInt(preferenceManager.getSetting(PreferenceManager.AUTO_PLAY_VIDEO, "0"));
                new AlertDialog.Builder(DataSaver.this, R.style.DialogLight)
                        .setSingleChoiceItems(new String[]{"Always", "Only on wifi", "Never"}, selected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                preferenceManager.updateSettings(PreferenceManager.AUTO_PLAY_VIDEO, String.valueOf(i));
                                updateAutoPlayView();
                                // Dismissed by hand, because a single-choice dialog without
                                // buttons stays open after a pick.
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        autoPlayGIF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow for GIF autoplay, stored under AUTO_PLAY_GIF and shown by
                // updateAutoPlayGIFView.
                int selected = Integer.parseInt(preferenceManager.getSetting(PreferenceManager.AUTO_PLAY_GIF, "0"));
                new AlertDialog.Builder(DataSaver.this, R.style.DialogLight)
                        .setSingleChoiceItems(new String[]{"Always", "Only on wifi", "Never"}, selected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                preferenceManager.updateSettings(PreferenceManager.AUTO_PLAY_GIF, String.valueOf(i));
                                updateAutoPlayGIFView();
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        highQualityImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow for image quality, stored under HIGH_QUALITY_IMAGE and shown by
                // updateHighQualityView.
                int selected = Integer.parseInt(preferenceManager.getSetting(PreferenceManager.HIGH_QUALITY_IMAGE, "0"));
                new AlertDialog.Builder(DataSaver.this, R.style.DialogLight)
                        .setSingleChoiceItems(new String[]{"Always", "Only on Wi-Fi", "Never"}, selected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                preferenceManager.updateSettings(PreferenceManager.HIGH_QUALITY_IMAGE, String.valueOf(i));
                                updateHighQualityView();
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * There is no default case, so a stored value outside 0 to 2 leaves txtAutoPlayStatus
     * unchanged, and a non-numeric value throws from parseInt.
     */
    void updateAutoPlayView() {
        switch (Integer.parseInt(preferenceManager.getSetting(PreferenceManager.AUTO_PLAY_VIDEO, "0"))) {
            case 0:
                ((TextView) findViewById(R.id.txtAutoPlayStatus)).setText("Always");
                break;
            case 1:
                ((TextView) findViewById(R.id.txtAutoPlayStatus)).setText("Only on Wi-Fi");
                break;
            case 2:
                ((TextView) findViewById(R.id.txtAutoPlayStatus)).setText("Never");
                break;
        }
    }

    /**
     * Same mapping as updateAutoPlayView, applied to the GIF label.
     */
    void updateAutoPlayGIFView() {
        switch (Integer.parseInt(preferenceManager.getSetting(PreferenceManager.AUTO_PLAY_GIF, "0"))) {
            case 0:
                ((TextView) findViewById(R.id.txtAutoGIFStatus)).setText("Always");
                break;
            case 1:
                ((TextView) findViewById(R.id.txtAutoGIFStatus)).setText("Only on Wi-Fi");
                break;
            case 2:
                ((TextView) findViewById(R.id.txtAutoGIFStatus)).setText("Never");
                break;
        }
    }

    /**
     * Same mapping as updateAutoPlayView, applied to the image quality label.
     */
    void updateHighQualityView() {
        switch (Integer.parseInt(preferenceManager.getSetting(PreferenceManager.HIGH_QUALITY_IMAGE, "0"))) {
            case 0:
                ((TextView) findViewById(R.id.txtHighQualityStatus)).setText("Always");
                break;
            case 1:
                ((TextView) findViewById(R.id.txtHighQualityStatus)).setText("Only on Wi-Fi");
                break;
            case 2:
                ((TextView) findViewById(R.id.txtHighQualityStatus)).setText("Never");
                break;
        }
    }
}
