/*
 * Drives BarcodeActivity under Robolectric with the intent the WPS lookup screen starts when its
 * scanner button is clicked, so each test reaches the scanner as the app does. Setup calls
 * StubServers.start, resets the WPS and monitor server state, opens WPS for a client through
 * TestSupport and captures the scan intent. Teardown stops Koin and clears the framework singleton
 * so the next test boots fresh. The tests cover the camera-permission paths and how the on-screen
 * frame filters detections before a result goes back into the lookup and on to payment.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworkestacionamento.barcode.CameraSourcePreview;
import br.com.ralratro.frameworknepos.R;
import br.com.selviren.multishopping.TestSupport;
import br.com.selviren.stubs.MonitorServer;
import br.com.selviren.stubs.StubServers;
import br.com.selviren.stubs.WpsServer;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The scanner opened from the WPS lookup screen's button. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {

    /**
     * A bare host activity that supplies app strings and receives the CAMERA grant; the tests rely
     * on that grant being seen by the scanner built afterwards.
     */
    private Activity app;
    /**
     * Kept alive so the last test can deliver the scanner's result back to it and watch what it
     * starts next.
     */
    private EstacionamentoWPSActivity lookup;
    /**
     * Building BarcodeActivity from this intent reproduces the launch the lookup makes.
     */
    private Intent scan;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // The servers keep static state, so it is reset here to drop whatever earlier tests in the
        // same sandbox left behind.
        WpsServer.reset();
        MonitorServer.reset();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        lookup = Robolectric.buildActivity(EstacionamentoWPSActivity.class, TestSupport.startWps(app, "cli10")).setup().get();
        lookup.findViewById(R.id.estacionamento_scanner_ticket).performClick();
        // Clicking the button is what creates this intent, and Robolectric records it with its
        // request code, which receiveResult later uses to route the answer.
        scan = shadowOf(lookup).getNextStartedActivityForResult().intent;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    // With the permission the back camera is opened on the preview's surface and previews; pause frees it.
    @Test
    public void withPermissionStartsBackCameraPreview() throws Exception {
        // Granted before the scanner is built, so setup finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera 0 faces front and camera 1 faces back, so an opened id of 1 shows the back camera
        // was chosen rather than just the first one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);

        ActivityController<BarcodeActivity> controller = Robolectric.buildActivity(BarcodeActivity.class, scan).setup();
        BarcodeActivity scanner = controller.get();
        assertEquals(app.getString(R.string.ep_aponte_camera_barcode),
                ((TextView) scanner.findViewById(R.id.mensagemTextView)).getText().toString());
        CameraSourcePreview preview = scanner.findViewById(R.id.preview);
        SurfaceHolder holder = ((SurfaceView) preview.getChildAt(0)).getHolder();
        // Robolectric creates no real surface, so each registered callback is fired by hand with
        // the view's holder, and that is what lets the preview open the camera.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The opened camera is only reachable through the private field of the preview's
        // cameraSource, hence reflection.
        Camera camera = ReflectionHelpers.getField(preview.cameraSource, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    // Without it the permission is asked; a denial shows the message and OK closes the screen.
    @Test
    public void deniedPermissionShowsMessageAndOkCloses() {
        // Nothing is granted here, so setup itself issues the permission request checked next.
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, scan).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered with the request code the scanner used, as the system would
        // after a refusal.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sem_permissao_camera),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
    }

    /**
     * Builds one detection under key 0 whose corners run clockwise from top-left around the given
     * rectangle, so each test places it relative to the frame view.
     */
    private static Detector.Detections<Barcode> detections(String value, int left, int top, int right, int bottom) {
        Barcode code = new Barcode();
        code.rawValue = value;
        code.displayValue = value;
        code.cornerPoints = new Point[]{new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom)};
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, code);
        return new Detector.Detections<>(items, new Frame.Metadata(), true);
    }

    // A code partly outside the frame is only marked; one inside is returned and reaches the WPS lookup.
    @Test
    public void codeInsideFrameIsReturnedToLookupAndOneOutsideIsNot() throws Exception {
        WpsServer.addTicket("123456789012", System.currentTimeMillis() - 3600000L, 500);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, scan).setup().get();
        View frame = scanner.findViewById(R.id.delimitador);
        // A non-zero width shows layout has run, which the frame-bounds comparison depends on.
        assertTrue(frame.getWidth() > 0);

        // The left edge lies 5 px outside the frame while the others lie 5 px inside, so the code
        // is only partly within it.
        scanner.receiveDetections(detections("123456789012", frame.getLeft() - 5, frame.getTop() + 5, frame.getRight() - 5, frame.getBottom() - 5));
        // The marker is polled through the looper rather than checked at once, so any posted UI
        // update gets a chance to run.
        TestSupport.waitUntil(() -> scanner.findViewById(R.id.pontoRectBracode1).getVisibility() == View.VISIBLE);
        assertFalse(scanner.isFinishing());
        assertNull(shadowOf(scanner).getResultIntent());

        // Now all four edges are 5 px inside, so the code is accepted and the activity finishes
        // with SUCCESS.
        scanner.receiveDetections(detections("123456789012", frame.getLeft() + 5, frame.getTop() + 5, frame.getRight() - 5, frame.getBottom() - 5));
        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("123456789012", ((Barcode) result.getParcelableExtra("Barcode")).displayValue);

        // Hands the result to the lookup as if the scanner had returned, which fills the ticket
        // field and sets off the lookup.
        shadowOf(lookup).receiveResult(scan, shadowOf(scanner).getResultCode(), result);
        assertEquals("123456789012", ((EditText) lookup.findViewById(R.id.estacionamento_numero_ticket)).getText().toString());
        // The payment screen opens only after the server answers, so the queue is polled;
        // getNextStartedActivity removes entries, so earlier launches are passed over.
        TestSupport.waitUntil(() -> {
            Intent next = shadowOf(lookup).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PagarTicketWPSActivity.class.getName());
        });
    }
}
