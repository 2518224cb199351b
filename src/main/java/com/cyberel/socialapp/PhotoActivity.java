/*
 * Shows one image, whose URL comes from the "link" extra, in a zoomable SubsamplingScaleImageView,
 * loaded as a bitmap through Glide's generated API. Tapping the image shows or hides an overlay.
 * The menu button offers saving: with storage write permission the URL goes to the system
 * DownloadManager, with a destination in Pictures/SocialApp; without it the screen explains the
 * need or asks for the permission. A static helper asks the media scanner to index a given file.
 */
package com.cyberel.socialapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;

import store.innovativedeveloper.socialapp.R;

public class PhotoActivity extends AppCompatActivity {
    SubsamplingScaleImageView content;
    View overlay;
    ImageView btnMenu;

    /**
     * Holds the "link" extra, used both as the Glide source and as the download URI. It is null if
     * the extra is absent.
     */
    String path;

    /**
     * Each tap flips this flag, so the first tap hides the overlay. INVISIBLE keeps the overlay's
     * space in the layout.
     */
    boolean isOverlayVisible = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        path = getIntent().getStringExtra("link");

        overlay = findViewById(R.id.overlay);
        content = findViewById(R.id.content);
        btnMenu = findViewById(R.id.btnMenu);

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOverlayVisible = !isOverlayVisible;
                overlay.setVisibility(isOverlayVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new androidx.appcompat.app.AlertDialog.Builder(PhotoActivity.this, R.style.DialogLight)
                        .setItems(new String[]{"Save this photo"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The menu has a single item, so which is 0 whenever an item is
                                // chosen.
                                if (which == 0) {
                                    if (ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        // The folder under the public Pictures directory. mkdirs
                                        // returns false when it already exists, and the result
                                        // isn't checked, so an existing folder is simply reused.
                                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SocialApp/");
                                        dir.mkdirs();
                                        // The nanoTime suffix gives each save its own name, such
                                        // as SOCIALAPP_IMG_123456789.jpg, so repeated saves don't
                                        // overwrite each other.
                                        String filename =  "SOCIALAPP_IMG_" + System.nanoTime() + ".jpg";
                                        String filePath = dir.getAbsolutePath() + "/" + filename;
                                        // The system service performs the download, allowed on
                                        // metered and roaming networks, and leaves a notification
                                        // after it completes.
                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path))
                                                .setTitle("Downloading photo")
                                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                                .setDestinationUri(Uri.fromFile(new File(filePath)))
                                                .setAllowedOverMetered(true)
                                                .setAllowedOverRoaming(true);
                                        // Lets the media scanner index the downloaded file.
                                        request.allowScanningByMediaScanner();

                                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                        downloadManager.enqueue(request);
                                    } else {
                                        // This is true after the user has denied the permission
                                        // once without blocking future prompts. In that case a
                                        // dialog explains and links to app settings; otherwise the
                                        // permission is requested directly with request code 1.
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            new AlertDialog.Builder(PhotoActivity.this, R.style.DialogLight).setMessage("The app needs storage permission to access images on your phone. Go to settings to assign those permissions.")
                                                    .setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            // Builds a package: URI, so the settings screen
                                                            // opens on this app's details page.
                                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                            intent.setData(uri);
                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                        } else
                                            ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                    }
                                }
                            }
                        }).show();
            }
        });


                // submit() loads without a view target. The listener hands the decoded bitmap to
                // the zoomable view itself.
                GlideApp.with(this).asBitmap().load(path).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default path; the
                        // screen adds no message of its own.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Posted to the UI thread because the listener may run off it, and the
                        // view must be changed on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                content.setImage(ImageSource.bitmap(resource));
                            }
                        });
                        // Returning true marks the resource as handled, so Glide does no further
                        // delivery for it.
                        return true;
                    }
                }).submit();
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI built from photoPath, so the media
     * scanner indexes that file.
     */
    public static void addPicToGallery(Context context, String photoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
}
