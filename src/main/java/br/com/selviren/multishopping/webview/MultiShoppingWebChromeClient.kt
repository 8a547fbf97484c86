/*
 * Connects a WebView's page events to the hosting MainActivity. Console messages go to Logcat at a
 * mapped priority, geolocation prompts are answered at once, and media permission requests run the
 * activity's permission check before video capture is granted. A page's file request becomes a
 * system chooser started with startActivityForResult under FILE_CHOOSER_REQUEST. Before launch,
 * the page's callback is passed to the activity through onUploadOlderVersion or onUploadLollipop,
 * so the activity can answer it when the result arrives. When a camera app exists, a temporary
 * JPEG in the public Pictures folder is reported through onTempFileUpdated and offered as the
 * camera's output beside the content picker.
 */
package br.com.selviren.multishopping.webview

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import br.com.selviren.multishopping.view.FILE_CHOOSER_REQUEST
import br.com.selviren.multishopping.view.MainActivity
import com.bugsnag.android.Bugsnag
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

private const val LOGGER_TAG = "Multi#WebChromeClient"

@Suppress("OverridingDeprecatedMember")
class MultiShoppingWebChromeClient(private val activity: MainActivity,
                                   private val onUploadOlderVersion: (ValueCallback<Uri>) -> Unit,
                                   private val onUploadLollipop: (ValueCallback<Array<Uri?>>) -> Unit,
                                   private val onClearPreviousCallback: () -> Unit,
                                   private val onTempFileUpdated: (File) -> Unit) : WebChromeClient() {

    /**
     * Maps the console level to a Logcat priority: DEBUG to DEBUG, LOG and TIP to INFO, WARNING to
     * WARN, ERROR to ERROR, and any other level to INFO. The return value comes from the default
     * handler.
     */
    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        val logLevel: Int = when {
            cm.messageLevel() == ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
            cm.messageLevel() == ConsoleMessage.MessageLevel.LOG || cm.messageLevel() == ConsoleMessage.MessageLevel.TIP -> Log.INFO
            cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            else -> Log.INFO
        }
        Log.println(logLevel, LOGGER_TAG, "${cm.message()} -- From line ${cm.lineNumber()} of ${cm.sourceId()}")
        return super.onConsoleMessage(cm)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String,
                                                    callback: GeolocationPermissions.Callback) {
        // Allows the origin at once and passes retain as true, so WebView remembers the decision.
        callback.invoke(origin, true, true)
    }

    /**
     * Asks the activity to check camera and storage permissions, then on API 21 and above grants
     * only the video capture resource; a null request is skipped by the safe call.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        activity.checkPermissions(
                arrayOf(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            request?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        }
    }

    // File chooser entry point used by older WebView versions
    fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        fileChooser(uploadMsg)
    }


    // File chooser entry point used by older WebView versions
    fun openFileChooser(uploadMsg: ValueCallback<*>, acceptType: String) {
        // Casts the wildcard callback to ValueCallback<Uri> so this overload can share fileChooser
        // with the others.
        fileChooser(uploadMsg as ValueCallback<Uri>, acceptType)
    }

    // File chooser entry point used by older WebView versions
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        fileChooser(uploadMsg, acceptType)
    }

    /**
     * Returning true tells WebView the callback will be invoked later; when permissions are
     * missing it returns false and stores nothing.
     */
    override fun onShowFileChooser(webView: WebView,
                                   filePathCallback: ValueCallback<Array<Uri?>>,
                                   fileChooserParams: FileChooserParams?): Boolean {

        val permissionsOk = activity.checkPermissions(arrayOf(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))

        if (!permissionsOk) {
            return false
        }

        // Runs before onUploadLollipop stores the new callback, so the earlier one is cleared
        // first.
        onClearPreviousCallback()

        val typeFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                fileChooserParams?.acceptTypes != null && fileChooserParams.acceptTypes.isNotEmpty() &&
                fileChooserParams.acceptTypes[0].isNotEmpty()) {
            fileChooserParams.acceptTypes[0]
        } else {
            TYPE_FILE
        }

        onUploadLollipop(filePathCallback)

        // The chooser shows the content picker as its main intent and the camera intent, when
        // there is one, as an extra initial entry.
        val intent = Intent(Intent.ACTION_CHOOSER)
        intent.putExtra(Intent.EXTRA_TITLE, "Selecione uma foto")
        intent.putExtra(Intent.EXTRA_INTENT, intentChooser(typeFile))
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, wrapIntoIntentArray(takePictureIntent()))

        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST)

        return true
    }

    /**
     * Returns null only when a camera app resolves but the image file cannot be made. When no
     * camera app resolves, the intent is returned without EXTRA_OUTPUT.
     */
    private fun takePictureIntent(): Intent? {
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent!!.resolveActivity(activity.packageManager) != null) {
            val fileImage = try {
                createImageFile()
            } catch (e: Throwable) {
                Log.e(LOGGER_TAG, "Image file creation failed", e)
                Bugsnag.notify(e)
                null
            }

            if (fileImage != null) {
                // Reports the file before the chooser starts, so the activity knows where the
                // camera will write.
                onTempFileUpdated(fileImage)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileImage))
            } else {
                takePictureIntent = null
            }
        }
        return takePictureIntent
    }

    /**
     * A null intent becomes an empty array, so EXTRA_INITIAL_INTENTS never holds a null entry.
     */
    private fun wrapIntoIntentArray(takePictureIntent: Intent?): Array<Intent?> =
            takePictureIntent?.let {
                arrayOf<Intent?>(it)
            } ?: arrayOf()

    private fun intentChooser(typeFile: String): Intent {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = typeFile
        return i
    }

    private fun fileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String = TYPE_FILE) {
        onUploadOlderVersion(uploadMsg)

        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = acceptType
        activity.startActivityForResult(Intent.createChooser(i, "Selecione uma foto"),
                FILE_CHOOSER_REQUEST)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // The timestamp uses the pattern yyyyMMdd_HHmmss in the default locale, and createTempFile
        // adds a random part before ".jpg".
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir: File? = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)

        // Failures are logged, sent to Bugsnag and turned into null, so takePictureIntent drops
        // the camera option instead of throwing.
        return try {
            File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: Throwable) {
            Log.e(LOGGER_TAG, "createTempFile failed", e)
            Bugsnag.notify(e)
            null
        }
    }

    private companion object {
        /**
         * Wildcard MIME type, used when the page gives no usable accept type.
         */
        const val TYPE_FILE = "*/*"
    }
}
