/*
 * Shows the web page named by the intent extras in a WebView, with a toolbar that shows either the
 * given title or the logo. When the page opens a file input, MyChromeClient passes the page's
 * callback to checkPermissions. That method either goes straight to handlePermissionsGranted or
 * asks for camera and storage through Dexter first. handlePermissionsGranted keeps the callback in
 * mUploadMessage and launches a chooser that offers gallery images and, when possible, a camera
 * capture. onActivityResult then hands the picked URIs or the camera photo back to the page and
 * clears the callback, so one callback is answered once.
 */
package com.dradavia.zoopix.android.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.SystemUtils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.web_view.*
import kotlinx.android.synthetic.main.web_view.view.*

import timber.log.Timber

class WebViewActivity : ZoopixAppCompatActivity() {

  private var webView: WebView? = null

  companion object {
    /**
     * Intent extra keys that onCreate reads; a missing key falls back to "", "" and true.
     */
    const val PARAM_URL = "url"
    const val PARAM_TITLE = "title"
    const val PARAM_SHOW_TITLE = "showTitle"
  }

  /**
   * Holds the extra after URLUtil.guessUrl has normalised it; stays "" when no extras are given.
   */
  var url = ""
  var title = ""
  var showTitle = true

  /**
   * The page's pending file-chooser callback, set in handlePermissionsGranted and answered and
   * cleared in onActivityResult.
   */
  private var mUploadMessage: ValueCallback<Array<Uri>>? = null
  private val INPUT_FILE_REQUEST_CODE = 1
  /**
   * The "file:"-prefixed path of the last camera temp file; it is never cleared, so it persists
   * across later choosers.
   */
  private var mCameraPhotoPath: String? = null
  /**
   * Length in bytes of the camera file, measured in onActivityResult; a nonzero value means the
   * camera wrote a photo.
   */
  private var size: Long = 0


  /**
   * Analytics screen name, taken from the title extra, so it can be empty.
   */
  override fun getContentName(): String {
    return screenTitle
  }

  /**
   * Handles only the chooser result while a page callback is waiting; every other result goes to
   * super.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == INPUT_FILE_REQUEST_CODE && mUploadMessage != null) {
      try {
        // Strips the "file:" prefix that handlePermissionsGranted added. A null path makes File
        // throw, which is caught here, and size keeps its old value.
        val mediaFile = File(mCameraPhotoPath?.replace("file:", ""))
        size = mediaFile.length()
      } catch (e: java.lang.Exception) {
        if (Timber.treeCount() > 0) {
          Timber.e(e, "Error while opening image file  " + e.localizedMessage)
        }
      }

      // When both are null, nothing is delivered and mUploadMessage stays set.
      if (data != null || mCameraPhotoPath != null) {

        var clipData: ClipData? = null

        try {
          if (data != null) {
            clipData = data.clipData
          }
        } catch (e: Exception) {
          if (Timber.treeCount() > 0) {
            Timber.e(null as Throwable?, "Failed clip data")
          }
        }
        // Slots that are never filled stay null
        @Suppress("UNCHECKED_CAST")
        val uris = arrayOfNulls<Uri>(
          if (clipData != null) {
            // The array length follows the clip item count, e.g. three picked images give three
            // slots and a single pick gives an empty array.
            clipData.itemCount
          } else {
            0
          }
        ) as Array<Uri>

        val results: Array<Uri>
        // A cancelled or failed result delivers uris, which is empty unless clip data was present.
        if (resultCode == Activity.RESULT_OK) {
          // Zero bytes in the camera file means the user picked from the gallery. A single pick
          // arrives as dataString, several as clipData.
          if (size == 0L) {
            if (data?.clipData == null) {
              results = arrayOf(Uri.parse(data?.dataString))
            } else {
              if (clipData != null) {
                val count = clipData.itemCount
                var currentItem = 0
                // Copies each clip item's URI in order, e.g. two items fill uris[0] and uris[1].
                while (currentItem < count) {
                  val item = clipData.getItemAt(currentItem)
                  uris[currentItem] = item.uri
                  currentItem += 1
                }
                results = uris
              } else {
                results = uris
              }
            }
          } else {
            // The camera wrote data, so the photo is delivered as a single "file:" URI.
            if (mCameraPhotoPath != null)
              results = arrayOf(Uri.parse(mCameraPhotoPath))
            else
              results = uris

          }
        } else
          results = uris

        // Clearing after answering lets the next onShowFileChooser store a fresh callback.
        mUploadMessage?.onReceiveValue(results)
        mUploadMessage = null

      }
      // Returning here keeps this request code away from super.
      return

    }
    super.onActivityResult(requestCode, resultCode, data)
  }


  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.web_view)

    setSupportActionBar(webview_toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    intent.extras?.let {
      url = it.getString(
        PARAM_URL,
        ""
      )
      // guessUrl adds a scheme when none is present, so a bare host becomes an http URL.
      url = URLUtil.guessUrl(url)
      title = it.getString(
        PARAM_TITLE,
        ""
      )
      showTitle = it.getBoolean(
        PARAM_SHOW_TITLE,
        true
      )
    }

    // With no title, or when showTitle is false, the logo replaces the title text and the toolbar
    // gets the primary colour.
    if (title.isNullOrBlank() || !showTitle) {
      webview_toolbar.txt_toolbar_title.gone()
      img_logo.visible()
      webview_toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
    } else {
      webview_toolbar.txt_toolbar_title.text = title
    }

    // With a blank URL no page loads, webView stays null and the progress overlay is never shown.
    if (!url.isNullOrBlank()) {

      // The safe cast leaves webView null if the layout view is not a WebView, which skips all
      // setup below.
      webView = webview as? WebView
      val ws: WebSettings? = webView?.settings

      ws?.run {
        setAppCacheEnabled(true)
        // Serves a cached copy whenever one exists, even a stale one, and uses the network only
        // otherwise.
        cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        javaScriptEnabled = true
        loadWithOverviewMode = true
        allowFileAccess = false
      }

      webView?.run {
        webViewClient = MyWebViewClient()
        webChromeClient = MyChromeClient()
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
      }

      // The overlay stays up until MyWebViewClient.onPageFinished hides it.
      showProgress(true)
      url?.let {
        webView?.loadUrl(it)
      }
    }
  }


  /**
   * The timestamp keeps names readable, and createTempFile adds random characters so that two
   * calls in the same second still get distinct files. It throws IOException when the public
   * Pictures directory cannot be written.
   */
  @Throws(IOException::class)
  private fun createImageFile(): File {
    // Create an image file name
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val imageFileName = "JPEG_" + timeStamp + "_"
    val storageDir = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_PICTURES
    )

    val imageFile = File.createTempFile(
      imageFileName,  /* prefix */
      ".jpg",         /* suffix */
      storageDir      /* directory */
    )
    return imageFile
  }

  /**
   * Both camera and external-storage write must be granted; either one missing sends the flow
   * through askPermissions.
   */
  private fun permissionsGranted(): Boolean {
    return ContextCompat.checkSelfPermission(
      this,
      android.Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
          this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

  }

  private fun checkPermissions(filePath: ValueCallback<Array<Uri>>?) {
    if (permissionsGranted()) {
      handlePermissionsGranted(filePath)
    } else {
      // Dexter requests both permissions. The settings dialog is shown when one is permanently
      // denied.
      askPermissions(filePath)
    }

  }


  /**
   * Answers the page with null first so its file input is released, then offers a shortcut to this
   * app's system settings page.
   */
  private fun handlePermissionsDenied(filePath: ValueCallback<Array<Uri>>?) {
    filePath?.onReceiveValue(null)

    AlertDialog.Builder(this).setMessage(R.string.open_settings_to_enable_camera_and_storage)
      .setPositiveButton(
        R.string.action_settings
      ) { _, _ ->
        val intent = Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", packageName, null)
        )
        // Starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
      }
      .create().show()
  }

  /**
   * Requests both permissions at once; the report decides between the chooser, the settings dialog
   * or a plain null answer.
   */
  private fun askPermissions(filePath: ValueCallback<Array<Uri>>?) {
    val permissions = arrayListOf(
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
      android.Manifest.permission.CAMERA
    )
    Dexter.withActivity(this)
      .withPermissions(permissions)
      .withListener(object : MultiplePermissionsListener {
        override fun onPermissionRationaleShouldBeShown(
          permissions: MutableList<PermissionRequest>?,
          token: PermissionToken?
        ) {
          // Continues straight to the system prompt without showing a custom rationale.
          token?.continuePermissionRequest()
        }

        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
          report?.let {
            if (it.areAllPermissionsGranted()) {
              handlePermissionsGranted(filePath)
            } else if (it.isAnyPermissionPermanentlyDenied()) {
              handlePermissionsDenied(filePath)
            } else {
              // Denied but not permanently: the page gets null, and the next file input can prompt
              // again.
              filePath?.onReceiveValue(null)
            }
          } ?: run {
            // With a null report the page callback is never answered; only analytics and the log
            // record it.
            AnalyticsUtils.trackCustomEvent("Error checking permissions on webview")
            if (Timber.treeCount() > 0) {
              Timber.e(
                Exception("CheckPermissionsError"),
                "Error checking permissions. report is null. info: ${SystemUtils.getDeviceInfoString()}"
              )
            }
          }
        }
      }).check()
  }

  /**
   * Any earlier unanswered callback gets null before it is replaced, so at most one is pending.
   */
  private fun handlePermissionsGranted(filePath: ValueCallback<Array<Uri>>?) {
    mUploadMessage?.onReceiveValue(null)
    mUploadMessage = filePath
    if (Timber.treeCount() > 0) {
      Timber.d("FileCooserParams =>  " + filePath)
    }
    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // The camera option is prepared only when some app handles ACTION_IMAGE_CAPTURE.
    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
      // Create the File where the photo should go
      var photoFile: File? = null
      try {
        photoFile = createImageFile()
        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
      } catch (ex: IOException) {
        // Error occurred while creating the File
        if (Timber.treeCount() > 0) {
          Timber.e(ex, "Unable to create Image File")
        }
      }

      // Continue only if the File was successfully created
      if (photoFile != null) {
        // The "file:" prefix is what onActivityResult strips to measure the photo.
        mCameraPhotoPath = "file:" + photoFile.absolutePath
        takePictureIntent.putExtra(
          MediaStore.EXTRA_OUTPUT,
          Uri.fromFile(photoFile)
        )
      } else {
        // Without a target file the camera entry is dropped, so only the gallery picker is
        // offered.
        takePictureIntent = null
      }
    }

    // Gallery picker for openable images with multi-select allowed, which is why onActivityResult
    // reads clipData.
    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    contentSelectionIntent.type = "image/*"

    // The camera intent goes in EXTRA_INITIAL_INTENTS so it appears beside the gallery picker in
    // one chooser.
    val intentArray = if (takePictureIntent != null)
      arrayOf(takePictureIntent)
    else arrayOf<Intent>()

    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

    // The result returns to onActivityResult under INPUT_FILE_REQUEST_CODE.
    startActivityForResult(
      Intent.createChooser(chooserIntent, "Select images"),
      INPUT_FILE_REQUEST_CODE
    )
  }


  private val screenTitle
    get() = title

  /**
   * The toolbar's up arrow behaves like the back button.
   */
  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  inner class MyChromeClient : WebChromeClient() {
    /**
     * Returning true tells the WebView that this activity now owns the callback and will answer
     * it.
     */
    override fun onShowFileChooser(
      webView: WebView?,
      filePath: ValueCallback<Array<Uri>>?,
      fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {

      checkPermissions(filePath)
      return true
    }
  }

  inner class MyWebViewClient : WebViewClient() {
    /**
     * URLs containing "mailto:" go to an external app, and every other URL loads in this same
     * WebView. Returning true marks both as handled here.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      url.run {
        if (contains("mailto:")) {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          view.context.startActivity(intent)
        } else {
          view.loadUrl(url)
        }
      }

      return true
    }

    /**
     * Called for each finished page load and hides the overlay that onCreate showed.
     */
    override fun onPageFinished(view: WebView, url: String) {
      showProgress(false)
    }
  }
}
