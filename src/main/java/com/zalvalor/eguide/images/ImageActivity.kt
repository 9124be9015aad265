/*
 * Shows a single image taken from the launching intent, given either as a string source or as raw
 * bytes. A string that passes isBase64 is decoded and drawn at once. Any other string is fetched
 * through the application's Volley image loader, with a progress indicator over the image view
 * until the load callback runs. The byte extra is read separately afterwards.
 */
package com.zalvalor.eguide.images

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asBitmap
import com.zalvalor.eguide.utils.decodeBase64
import com.zalvalor.eguide.utils.isBase64

class ImageActivity : BaseActivity() {

    companion object {
        private const val EXTRA_IMG_SRC = "img-src"
        private const val EXTRA_IMG_BYTES = "img-bytes"
        /**
         * Each overload sets only its own extra, so onCreate normally finds just one of the two.
         */
        fun createIntent(context: Context, imgSrc: String) =
                Intent(context, ImageActivity::class.java)
                        .putExtra(EXTRA_IMG_SRC, imgSrc)

        fun createIntent(context: Context, imageData: ByteArray) =
                Intent(context, ImageActivity::class.java)
                        .putExtra(EXTRA_IMG_BYTES, imageData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image)
        val img = findViewById<ImageView>(R.id.img)
        val imgSrc = intent.getStringExtra(EXTRA_IMG_SRC)
        imgSrc?.let {
            if (imgSrc.isBase64()) {
                img.setImageBitmap(imgSrc.decodeBase64().asBitmap())
            } else {
                val imageLoader = megApplication.volley.imageLoader
                setProgressVisible(true, R.id.img)
                addSimpleBreadcrumb("Loading image", mapOf("src" to it))
                // The callback hides the progress shown above; until it runs the indicator stays
                // visible.
                img.setNetworkImage(imageLoader, it, this) {
                    setProgressVisible(false, R.id.img)
                }
            }
        }

        // This is read even when a string source was given, and a bitmap made from it replaces any
        // Base64 image set above.
        val imgBytes = intent.getByteArrayExtra(EXTRA_IMG_BYTES)
        imgBytes?.let {
            img.setImageBitmap(it.asBitmap())
        }
    }
}
