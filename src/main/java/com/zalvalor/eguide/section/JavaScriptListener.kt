/*
 * Receives image and table clicks from JavaScript running in a section's WebView and opens a
 * separate activity for each. Image clicks reach ImageActivity in one of two forms: re-encoded
 * JPEG bytes for inline base64 images, or the source string for any other image. Table clicks pass
 * the table HTML, its optional name, the eGuide slug and the optional section to TableActivity.
 * Both methods start the activity from the supplied context with a transition animation.
 */
package com.zalvalor.eguide.section

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.TableActivity
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asBitmap
import com.zalvalor.eguide.utils.decodeBase64
import com.zalvalor.eguide.utils.format
import com.zalvalor.eguide.utils.isBase64
import com.zalvalor.eguide.utils.toKiloBytes
import java.io.ByteArrayOutputStream
import timber.log.Timber

open class JavaScriptListener(
        val context: Context,
        val eGuideSlug: String,
        val webView: WebView,
        val section: Section? = null) {

    val JS_OBJECT_NAME = "app"

    @JavascriptInterface
    fun onImageClicked(src: String) {

        val intent: Intent

        // If image is base64 we pass it to ImageActivity as Byte array
        if (src.isBase64()) {
            addSimpleBreadcrumb("Base64 image clicked. Image will be compressed to send it to Image Activity")

            // The decoded bitmap is re-encoded as JPEG at quality 80, and only those bytes go into
            // the intent.
            val imageBitmap = src.decodeBase64().asBitmap()
            val byteArrayOutputStream = ByteArrayOutputStream()
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
            val imageBytes = byteArrayOutputStream.toByteArray()

            Timber.d("Compressed base64 image to ${imageBytes.size.toKiloBytes().format()} bytes to pass it into ImageActivity")
            intent = ImageActivity.createIntent(context, imageBytes)
        } else {
            addSimpleBreadcrumb("image clicked", mapOf(
                    "src" to src))

            intent = ImageActivity.createIntent(context, src)
        }

        val webViewRect = Rect()
        webView.getGlobalVisibleRect(webViewRect)
        // The scale-up starts at offset 0,0, the WebView's own top-left corner. It is sized to the
        // visible area measured in window coordinates, so a partly off-screen WebView contributes
        // only its on-screen width and height.
        val options = ActivityOptions.makeScaleUpAnimation(
                webView,
                0, 0,
                webViewRect.width(), webViewRect.height())
        context.startActivity(intent, options.toBundle())
    }

    @JavascriptInterface
    fun onTableClicked(tableHtml: String, tableName: String?) {
        val intent = TableActivity.createIntent(context, eGuideSlug, tableHtml, tableName, section)

        val options = ActivityOptions.makeCustomAnimation(
                context,
                R.anim.slide_in_right,
                R.anim.slide_out_left)
        context.startActivity(intent, options.toBundle())
    }
}
