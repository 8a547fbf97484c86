/*
 * Runs a full-screen camera scanner that feeds the live preview to a Play Services barcode
 * detector and returns the first code found inside a centred square frame. onCreate sizes the
 * frame and the four strips around it and reads the intent extras for focus, torch, format and an
 * optional hint text. It then builds the CameraSource, either at once or after the camera
 * permission is granted. onResume and onConfigurationChanged start the preview, onPause stops it
 * and onDestroy releases the camera. Each detection batch arrives in receiveDetections, which
 * moves four corner markers onto the code on the UI thread and, once the code sits inside the
 * frame, finishes with the Barcode as a SUCCESS result.
 */
package br.com.ralratro.frameworkestacionamento;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import br.com.ralratro.frameworkestacionamento.barcode.BarcodeGraphic;
import br.com.ralratro.frameworkestacionamento.barcode.CameraSource;
import br.com.ralratro.frameworkestacionamento.barcode.CameraSourcePreview;
import br.com.ralratro.frameworkestacionamento.barcode.GraphicOverlay;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.IOException;

public final class BarcodeActivity extends BaseActivity implements Detector.Processor<Barcode> {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are forwarded to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code given to the Play Services error dialog in startCameraPreview.
     */
    private static final int RC_HANDLE_GMS = 9001;

    /**
     * Built only by setupCameraSource, so it stays null while the camera permission is missing,
     * and it is set back to null when starting the preview throws; startCameraPreview skips the
     * start in both cases.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> overlay;

    private ImageView delimiter;
    private ImageView topOverlay;
    private ImageView rightOverlay;
    private ImageView bottomOverlay;
    private ImageView leftOverlay;

    /**
     * Looked up on each detection and hidden when a batch is empty; they stay null until the first
     * non-empty batch, which is why every use is null-checked.
     */
    ImageView pointTopLeft;
    ImageView pointTopRight;
    ImageView pointBottomLeft;
    ImageView pointBottomRight;

    /**
     * Edges of the latest detected box after mapping through BarcodeGraphic, kept in fields so the
     * Runnable posted to the UI thread can read them after receiveDetections returns.
     */
    float top;
    float left;
    float right;
    float bottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.barcode_leitor);

        preview = findViewById(R.id.preview);
        overlay = findViewById(R.id.graphicOverlay);

        delimiter = findViewById(R.id.delimitador);
        topOverlay = findViewById(R.id.layoutFundoTop);
        rightOverlay = findViewById(R.id.layoutFundoRight);
        bottomOverlay = findViewById(R.id.layoutFundoBottom);
        leftOverlay = findViewById(R.id.layoutFundoLeft);

        int orientation = getResources().getConfiguration().orientation;
        // Sizing needs the current orientation, because in landscape the frame side is taken from
        // the screen height instead of the width.
        adjustOverlayLayout(orientation);

        // Missing extras default to no autofocus, no torch and every format;
        // onRequestPermissionsResult reads the same keys with the same defaults when it builds the
        // source later.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        int barcodeFormat = getIntent().getIntExtra("BarcodeFormat", Barcode.ALL_FORMATS);
        String barcodeMessage = getIntent().getStringExtra("BarcodeMessage");

        // The help panel is only made visible when the caller passes a message; otherwise it keeps
        // its layout visibility.
        if(barcodeMessage != null){
            findViewById(R.id.ajudaView).setVisibility(View.VISIBLE);
            TextView mensagemText = findViewById(R.id.mensagemTextView);
            mensagemText.setText(barcodeMessage);
        }

        if (barcodeFormat == Barcode.QR_CODE) {
            findViewById(R.id.icoQrCode).setVisibility(View.VISIBLE);
        }

        // When permission is missing, no source is built here; onRequestPermissionsResult builds
        // it once the user grants, and until then startCameraPreview finds cameraSource null and
        // starts nothing.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            setupCameraSource(autoFocus, useFlash, barcodeFormat);
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The frame and strips are re-sized for the new orientation, then the preview is stopped
        // and started again with the existing cameraSource.
        adjustOverlayLayout(newConfig.orientation);

        if (preview != null) {
            preview.stop();
        }
        startCameraPreview();
    }

    private void setupCameraSource(boolean autoFocus, boolean useFlash, int barcodeFormat) {
        Context context = getApplicationContext();

        // The detector only reports the requested formats, and setProcessor sends every detection
        // batch to receiveDetections on this activity.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(barcodeFormat)
                .build();
        barcodeDetector.setProcessor(this);
        // A detector that is not yet operational still gets a camera source; the only feedback is
        // a log line, plus a toast when isLowStorage reports a nearly full cache partition.
        if (!barcodeDetector.isOperational()) {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");
            if (isLowStorage()) {
                Toast.makeText(this,R.string.erro_sem_espaco, Toast.LENGTH_LONG).show();
            }
        }

        // The requested preview size is the screen size in pixels, and setAutoFocusEnabled is
        // applied every time; only the focus mode below depends on the AutoFocus extra.
        CameraSource.CameraSourceBuilder cbb = new CameraSource.CameraSourceBuilder(getApplicationContext(), barcodeDetector)
                .setFacingBack()
                .setRequestedPreviewSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)
                .setAutoFocusEnabled();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // With AutoFocus false, null is passed as the focus mode; likewise null is passed as
            // the flash mode when UseFlash is false.
            String mode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null;
            cbb = cbb.setFocusMode(mode);
        }

        String mode = useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null;
        cameraSource = cbb.setFlashMode(mode).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the Play Services check and the preview start repeat each time
        // the screen returns to the foreground.
        startCameraPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the source the preview holds and clears that reference.
        if (preview != null && preview.cameraSource != null) {
            preview.cameraSource.release();
            preview.cameraSource = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }


        // An empty grantResults array falls through to the denial dialog, the same as a refusal.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the source is built here; the preview itself starts on the next
            // startCameraPreview call, for example from onResume.
            setupCameraSource(getIntent().getBooleanExtra("AutoFocus", false),
                    getIntent().getBooleanExtra("UseFlash", false),
                    getIntent().getIntExtra("BarcodeFormat", Barcode.ALL_FORMATS));
            return;
        }

        // Pressing OK on the denial dialog finishes the activity without setting a result.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sem_permissao_camera)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Detector.Processor callback; this activity keeps nothing that needs freeing here.
     */
    @Override
    public void release() {

    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (barcodes.size() > 0) {
            // Only one code per batch is used: the one at keyAt(0), which is the smallest key
            // because SparseArray keeps its keys in ascending order.
            Barcode thisCode = barcodes.get(barcodes.keyAt(0));
            // A BarcodeGraphic on the overlay is created only so that its translateX and scaleY
            // can be applied to the box edges before they are compared with the delimiter.
            BarcodeGraphic graphic = new BarcodeGraphic(overlay);
            if (thisCode != null) {
                RectF box = new RectF(thisCode.getBoundingBox());

                left = graphic.translateX(box.left);
                bottom = graphic.scaleY(box.bottom);
                top = graphic.scaleY(box.top);
                right = graphic.translateX(box.right);

                // Delimiter edges are its pixel bounds within its parent layout, as laid out by
                // adjustOverlayLayout.
                int bottomDelimiter = delimiter.getBottom();
                int topDelimiter = delimiter.getTop();
                int leftDelimiter = delimiter.getLeft();
                int rightDelimiter = delimiter.getRight();

                pointTopLeft = findViewById(R.id.pontoRectBracode1);
                pointTopRight = findViewById(R.id.pontoRectBracode2);
                pointBottomLeft = findViewById(R.id.pontoRectBracode3);
                pointBottomRight = findViewById(R.id.pontoRectBracode4);

                // View changes are posted with runOnUiThread rather than made directly in this
                // callback; the Runnable reads the fields at the time it runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pointTopLeft != null) {
                            pointTopLeft.setX(left);
                            pointTopLeft.setY(top);
                            pointTopLeft.setVisibility(View.VISIBLE);
                            pointTopLeft.bringToFront();
                        }
                        if (pointTopRight != null) {
                            pointTopRight.setX(right);
                            pointTopRight.setY(top);
                            pointTopRight.setVisibility(View.VISIBLE);
                            pointTopRight.bringToFront();
                        }
                        if (pointBottomLeft != null) {
                            pointBottomLeft.setX(left);
                            pointBottomLeft.setY(bottom);
                            pointBottomLeft.setVisibility(View.VISIBLE);
                            pointBottomLeft.bringToFront();
                        }
                        if (pointBottomRight != null) {
                            pointBottomRight.setX(right);
                            pointBottomRight.setY(bottom);
                            pointBottomRight.setVisibility(View.VISIBLE);
                            pointBottomRight.bringToFront();
                        }
                    }
                });

                // Accept the code only once it lies entirely inside the delimiter frame
                if(left >= leftDelimiter && right <= rightDelimiter && top >= topDelimiter && bottom <= bottomDelimiter){
                    // Example: with a delimiter spanning 100 to 900 across and 500 to 1300 down, a
                    // box with left 120, right 880, top 520 and bottom 1280 is accepted, while a
                    // right edge of 910 keeps scanning.
                    Intent data = new Intent();
                    // The Barcode travels as a Parcelable extra; EstacionamentoActivity reads the
                    // "Barcode" key and uses its displayValue.
                    data.putExtra("Barcode", thisCode);
                    setResult(CommonStatusCodes.SUCCESS, data);
                    finish();
                }
            }
        } else {
            // An empty batch hides the markers; the null checks cover batches that arrive before
            // any detection has looked the markers up.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pointTopLeft != null) {
                        pointTopLeft.setVisibility(View.GONE);
                    }
                    if (pointTopRight != null) {
                        pointTopRight.setVisibility(View.GONE);
                    }
                    if (pointBottomLeft != null) {
                        pointBottomLeft.setVisibility(View.GONE);
                    }
                    if (pointBottomRight != null) {
                        pointBottomRight.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void startCameraPreview() {
        // When Play Services is unavailable an error dialog is shown and cancelling it finishes
        // the activity, but the code below still tries to start the preview.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                // On IOException the source is released and set to null, so later resumes skip the
                // start; only setupCameraSource, called from onCreate or after a permission grant,
                // builds a new one.
                preview.start(cameraSource, overlay);
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void adjustOverlayLayout(int orientation) {
        // Example in portrait with 1080 by 1920 pixels: the frame side is 1080 / 5 * 4 = 864, the
        // top and bottom strips are (1920 - 864) / 2 = 528 high, and the side strips are (1080 -
        // 864) / 2 = 108 wide and 864 high.
        int overlaySize = getResources().getDisplayMetrics().widthPixels;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            overlaySize = getResources().getDisplayMetrics().heightPixels;
        }

        // The division runs first in integer arithmetic, so the remainder is dropped: 1082 gives
        // 216 * 4 = 864.
        overlaySize = overlaySize / 5 * 4;

        RelativeLayout.LayoutParams delimitadorParams = (RelativeLayout.LayoutParams) delimiter.getLayoutParams();
        delimitadorParams.width = overlaySize;
        delimitadorParams.height = overlaySize;
        delimiter.setLayoutParams(delimitadorParams);
        delimiter.bringToFront();

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topOverlay.getLayoutParams();
        // The top and bottom strips only get a height here; their width comes from the layout
        // file.
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topParams.height = (getResources().getDisplayMetrics().heightPixels - overlaySize) / 2;
        topOverlay.setLayoutParams(topParams);

        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightOverlay.getLayoutParams();
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightParams.width = (getResources().getDisplayMetrics().widthPixels - overlaySize) / 2;
        rightParams.height = overlaySize;
        rightOverlay.setLayoutParams(rightParams);

        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomParams.height = (getResources().getDisplayMetrics().heightPixels - overlaySize) / 2;
        bottomOverlay.setLayoutParams(bottomParams);

        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftOverlay.getLayoutParams();
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftParams.width = (getResources().getDisplayMetrics().widthPixels - overlaySize) / 2;
        leftParams.height = overlaySize;
        leftOverlay.setLayoutParams(leftParams);
    }

    // True when no more than 10% of the cache partition is still usable
    private boolean isLowStorage() {
        File cacheDir = this.getCacheDir();
        long totalSpace = cacheDir.getTotalSpace();
        long usableSpace = cacheDir.getUsableSpace();

        // Multiplying by 100 before dividing keeps an integer percentage; for example, 5 GB usable
        // of 64 GB gives 500 / 64 = 7, which is at most 10, so the result is true.
        return ((usableSpace * 100) / totalSpace) <= 10L;
    }
}
