/*
 * Camera screen that reads printed text live and lets the user pick a recognized word to look up.
 * onResume checks the camera permission and builds a CameraSource whose TextRecognizer passes
 * results through WordRecognitionProcessor to both the overlay and the word list; it then starts
 * the preview. onPause stops the preview and onDestroy releases it. Tapping a listed word opens
 * MainActivity with a search intent and closes this screen. Check boxes switch word collection,
 * focus mode and the torch, and a pinch sets the zoom.
 */
package com.fenlerel.msdict.ocr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextRecognizer;
import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class OcrCaptureActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the display size and used as the requested preview width. It is static,
     * so every instance shares the latest value.
     */
    private static int screenWidth;

    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay<DetectedWord> graphicOverlay;
    private WordListAdapter wordAdapter;
    private ListView wordListView;
    private AlertDialog permissionDialog;
    /**
     * Set when a denial arrives too soon after the request. While it is set, onResume shows the
     * rationale dialog instead of asking again.
     */
    private boolean permissionRequestPending;
    /**
     * Time in ms of the last permission request; 0 means none is outstanding or the permission was
     * granted.
     */
    private long permissionRequestTime;
    private CompoundButton detectCheckBox, focusCheckBox, flashCheckBox;
    private Button clearButton;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * If permission is granted, the camera is built with continuous focus and no flash. If a
     * recent quick denial was seen, the rationale dialog is shown. Otherwise permission is
     * requested, and the answer arrives later in onRequestPermissionsResult.
     */
    private void requestCameraOrShowDialog() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(true, false);
        } else if (permissionRequestPending) {
            showPermissionDialog();
        } else {
            requestCameraPermission();
        }
    }

    @SuppressLint("InlinedApi")
    private void startCamera(boolean useAutoFocus, boolean useFlash) {
        // A source built before (stopped in onPause, or built on the permission result) is
        // replaced, so its camera and recognizer are freed first.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        Context context = getApplicationContext();

        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        // The processor receives each detection result and feeds both the overlay drawing and the
        // word list.
        textRecognizer.setProcessor(new WordRecognitionProcessor(graphicOverlay, wordAdapter));
        // A non-operational recognizer cannot detect text yet; the only action taken is a
        // low-storage warning. registerReceiver with a null receiver returns the current sticky
        // storage-low broadcast, which is non-null only while storage is low.
        if (!textRecognizer.isOperational()) {
            String lowstorageFilter = Intent.ACTION_DEVICE_STORAGE_LOW;
            IntentFilter lowstorageIntentFilter = new IntentFilter(lowstorageFilter);
            boolean hasLowStorage = registerReceiver(null, lowstorageIntentFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }

        // The preview is asked for at full screen width and only 100 dp high, a narrow strip.
        int width = screenWidth;
        int height = GraphicOverlay.dpToPixels(this, 100);
        CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(getApplicationContext(), textRecognizer)
                .setFacing(0)
                .setRequestedPreviewSize(width, height)
                .setRequestedFps(2.0f);
        builder = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);
        builder = builder.setFocusMode(useAutoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);

        cameraSource = builder.build();
    }

    /**
     * Looks up the overlay graphic under the raw screen point. Returns true only when a graphic is
     * there and its text is not null.
     */
    private boolean isWordAt(float rawX, float rawY) {
        DetectedWord rawWord = graphicOverlay.getGraphicAt(rawX, rawY);
        String word = rawWord != null ? rawWord.getText() : null;
        return word != null;
    }

    /**
     * The dialog cannot be dismissed by back or by tapping outside. The user must either open this
     * app's system settings page to grant the camera, or close the screen.
     */
    private void buildPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.permission_camera_rationale_dialog));

        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = getPackageName();
                Uri uri = Uri.fromParts("package", packageName, null);
                Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                // NEW_TASK opens the settings page in its own task.
                appDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appDetailsIntent);
            }
        });

        builder.setNegativeButton(R.string.button_close_camera, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setCancelable(false);

        permissionDialog = builder.create();
    }

    // A denial arriving within 600 ms of the request counts as pending.
    private boolean wasPermissionRequestedRecently() {
        // Reset on every call so an old true value does not linger. With no request recorded (time
        // 0) the result is false. Example: a denial 200 ms after the request returns true and
        // shows the dialog; one 5 s later returns false and the activity finishes.
        permissionRequestPending = false;
        long time = System.currentTimeMillis();
        if (permissionRequestTime != 0 && (time - permissionRequestTime) < 600) {
            permissionRequestPending = true;
        }
        return permissionRequestPending;
    }

    private void requestCameraPermission() {
        final String[] permission = {Manifest.permission.CAMERA};
        // Request code 2 must match the check in onRequestPermissionsResult. The time is recorded
        // right after the request so the denial delay can be measured.
        ActivityCompat.requestPermissions(this, permission, 2);
        permissionRequestTime = System.currentTimeMillis();
    }

    /**
     * The dialog is built once, then reused. It is shown only if not already visible, so repeated
     * resumes do not stack copies.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            buildPermissionDialog();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void startCameraSource() {
        // If Play services are unavailable, an error dialog is shown with request code 9001, but
        // startup still continues.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
        }

        // Does nothing while there is no source, for example before permission is granted. On an
        // IOException the source is released and nulled, so later checks see no camera.
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                String TAG = "OcrCaptureActivity";
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After normal back handling, multi-pane layouts get free rotation back, undoing the
        // portrait lock set in onCreate.
        super.onBackPressed();
        if (DisplayUtils.isMultiPaneLayout(this)) {
            DisplayUtils.unlockOrientation(this);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DisplayUtils.hideSystemUi(getWindow());
        DisplayUtils.lockPortrait(this);
        setContentView(R.layout.ocr_capture);
        // Keeps the soft keyboard hidden on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        cameraPreview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        detectCheckBox = findViewById(R.id.checkDetect);
        focusCheckBox = findViewById(R.id.checkFocus);
        flashCheckBox = findViewById(R.id.checkFlash);
        clearButton = findViewById(R.id.buttonClear);

        wordListView = findViewById(R.id.listDetectedWords);
        wordAdapter = new WordListAdapter();
        wordListView.setAdapter(wordAdapter);
        // Reads the word from the tapped row's TextView, sends it as an ACTION_SEARCH query to
        // MainActivity, and closes this screen.
        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LinearLayout layout = (LinearLayout) view;
                TextView wordView = layout.findViewById(R.id.textWordItem);
                CharSequence word = wordView.getText();

                String searchWord = word.toString();

                Intent intent = new Intent(OcrCaptureActivity.this, MainActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, searchWord);
                OcrCaptureActivity.this.startActivity(intent);
                finish();
            }
        });

        // The detect box is read directly rather than listened to: addWord checks isChecked for
        // each incoming word.
        detectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wordAdapter.clearWords();
            }
        });
        // Switches the live camera between continuous-picture focus and auto focus. The change is
        // ignored while there is no source.
        focusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (cameraSource != null) {
                    String mode = b ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
                    cameraSource.setFocusMode(mode);
                }
            }
        });
        // Reads the box's own checked state, which is the same value as b.
        flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (cameraSource != null) {
                    String mode = flashCheckBox.isChecked() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                    cameraSource.setFlashMode(mode);
                }
            }

        });

        // screenWidth is set here, before startCamera first runs from onResume, which follows
        // onCreate.
        Point size = DisplayUtils.getDisplaySize(this);
        screenWidth = size.x;

        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause only stops the preview, so it can restart on resume. This final release frees
        // the camera.
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int id, @NonNull String[] permission, @NonNull int[] result) {
        // Only request code 2, used by requestCameraPermission, is handled here; other codes go to
        // the superclass.
        if (id != 2) {
            super.onRequestPermissionsResult(id, permission, result);
            return;
        }

        boolean ok = result.length != 0 && result[0] == PackageManager.PERMISSION_GRANTED;
        if (ok) {
            // Granting clears the request time. The camera is then built with focus and torch
            // taken from the AutoFocus and UseFlash extras, each false when absent.
            permissionRequestTime = 0;
            Intent intent = getIntent();
            boolean autoFocus = intent.getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            startCamera(autoFocus, useFlash);
        } else if (wasPermissionRequestedRecently()) {
            showPermissionDialog();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check and camera build run before the preview starts, so
        // startCameraSource sees any source just created.
        requestCameraOrShowDialog();
        startCameraSource();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Both detectors see every event, the scale detector first. The event counts as handled if
        // either one uses it.
        boolean scaleHandled = scaleDetector.onTouchEvent(motionEvent);
        boolean gestureHandled = gestureDetector.onTouchEvent(motionEvent);
        return scaleHandled || gestureHandled || super.onTouchEvent(motionEvent);
    }

    /**
     * Zoom is applied once, when the pinch ends. onScaleBegin returns true so the detector follows
     * the gesture. Because onScale returns false, the detector keeps accumulating, so the final
     * factor covers the whole pinch: fingers spread from 200 px to 300 px apart give 1.5.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            if (cameraSource != null) {
                cameraSource.zoom(scaleGestureDetector.getScaleFactor());
            }
        }
    }

    /**
     * Consumes a confirmed single tap only when it lands on a recognized word; other taps get the
     * default handling.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            boolean isWordAt = isWordAt(motionEvent.getRawX(), motionEvent.getRawY());
            return isWordAt || super.onSingleTapConfirmed(motionEvent);
        }
    }

    /**
     * Holds the collected words for the list. addWord may be called off the UI thread, so its
     * changes are posted with runOnUiThread. clearWords runs from a click handler, which is
     * already on the UI thread.
     */
    private class WordListAdapter extends BaseAdapter implements WordRecognitionProcessor.WordListener {
        private List<String> words = new ArrayList<>();

        public void clearWords() {
            words.clear();
            notifyDataSetChanged();
        }

        @Override
        public void addWord(final String word) {
            // Words are dropped before posting while the detect box is unchecked.
            if (!detectCheckBox.isChecked())
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Duplicates are found by a case-insensitive linear scan, so "Word" and "word"
                    // count as one and the first spelling is kept.
                    boolean isNewWord = true;
                    for (String text : words) {
                        String nextWord = text.toLowerCase();
                        if (nextWord.equals(word.toLowerCase())) {
                            isNewWord = false;
                            break;
                        }
                    }
                    if (isNewWord) {
                        words.add(word);
                        notifyDataSetChanged();
                        // Scrolls so the newest word, last in the list, is visible.
                        wordListView.smoothScrollToPosition(words.size() - 1);
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids change when the list is cleared.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused as is; a new one is inflated only when none is given.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.ocr_word_item, parent, false);
            }
            LinearLayout layout = (LinearLayout) view;
            TextView wordView = layout.findViewById(R.id.textWordItem);
            String word = words.get(position);
            wordView.setText(word);
            return view;
        }
    }
}
