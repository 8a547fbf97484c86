/*
 * Exercises the image bottom sheet that the page opens through MainActivity's "Android" JavaScript
 * interface. Each item must start its picker intent and dismiss the sheet, the sheet must survive
 * activity recreation, and a picked gallery file must come back to the page through evaluated
 * JavaScript. pick taps, idles the main looper, clicks the item and returns the started intent.
 * The gallery test then feeds that intent a result and decodes the image from the last script the
 * WebView evaluated.
 */
package br.com.selviren.multishopping

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import androidx.exifinterface.media.ExifInterface
import br.com.selviren.multishopping.view.ImagePickerBottomSheet
import br.com.selviren.multishopping.view.MainActivity
import br.com.selviren.multishopping.webview.MultiShoppingWebInterface
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The page's onImagePickerTap() shows the sheet; each item starts its picker and closes it; a picked
// image reaches the page sampled, upright and Base64-encoded.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerTest {

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * The activity is built on first use, so a test that never touches it, such as the restoration
     * test, creates no extra MainActivity.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** Taps the page's picker, clicks [item] in the sheet and returns the picker intent it started. */
    private fun pick(item: Int): Intent {
        val webView = activity.findViewById<WebView>(R.id.webView)
        (shadowOf(webView).getJavascriptInterface("Android") as MultiShoppingWebInterface).onImagePickerTap()
        // Runs the work the tap left on the main looper, so the sheet is added before the fragment
        // list is read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one fragment, the sheet, is attached.
        val sheet = activity.supportFragmentManager.fragments.single() as ImagePickerBottomSheet
        assertTrue(sheet.requireDialog().isShowing)
        sheet.requireView().findViewById<View>(item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // An empty fragment list shows that the click dismissed the sheet.
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun cameraItemStartsCameraIntoFileAndClosesSheet() {
        // CAMERA is granted up front, and with it granted the camera item is expected to start the
        // capture intent at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val intent = pick(R.id.camera_item)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // The capture intent must name an output Uri for the photo file.
        assertNotNull(intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
    }

    // The sheet comes back with the activity (rotation), and its items then reach the new activity.
    @Test
    fun sheetRestoredWithActivityStartsPicker() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        (shadowOf(webView).getJavascriptInterface("Android") as MultiShoppingWebInterface).onImagePickerTap()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate() tears down and rebuilds the activity, so the sheet is looked up in the new
        // instance's fragment manager.
        val restored = controller.recreate().get()
        val sheet = restored.supportFragmentManager.fragments.single() as ImagePickerBottomSheet
        sheet.requireView().findViewById<View>(R.id.photo_library_item).performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(restored).nextStartedActivity.action)
    }

    @Test
    fun photoLibraryImageReachesPageSampledUprightAsBase64() {
        val file = File.createTempFile("picked", ".jpg")
        ImageIO.write(BufferedImage(2400, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file).apply {
            // The 90° EXIF tag makes the expected output portrait, even though the pixels are
            // stored landscape.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val intent = pick(R.id.photo_library_item)
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(intent.action, intent.type))

        // Delivers the picked file's Uri to the activity as the picker's RESULT_OK answer to that
        // intent.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.onReceivedImage('") && js.endsWith("')"))
        // "window.onReceivedImage('" is 24 characters and "')" is 2, so this substring is only the
        // Base64 payload.
        val image = ImageIO.read(Base64.getDecoder().decode(js.substring(24, js.length - 2)).inputStream())
        // 2400x1200 is sampled by 2, then turned by the EXIF 90°.
        assertEquals(listOf(600, 1200), listOf(image.width, image.height))
    }
}
