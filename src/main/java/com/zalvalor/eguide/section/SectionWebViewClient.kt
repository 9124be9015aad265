package com.zalvalor.eguide.section

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.eguide.getDownloadedImageFile
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.createEmailIntent
import com.zalvalor.eguide.utils.openInBrowser
import com.zalvalor.eguide.utils.parseColor
import com.zalvalor.eguide.utils.parseUrl
import java.io.FileInputStream

open class SectionWebViewClient (val context: Context, val eGuide: BaseEGuide):
    WebViewClient() {

    val PREFIX_NEW_TAB = "newtab:"
    val PREFIX_MAILTO = "mailto:"
    val PREFIX_SECTION = "section://"

    fun openInBrowser(url: String) {
        openInBrowser(
            context,
            url,
            eGuide.actionBarColorString?.parseColor()
        )
    }

    /**
     * Override the load action for the webview. By default, the webview will
     * just load the entire URL within itself, so override that behavior.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        when {
            // Checked first so a "newtab:" prefix wins even if the rest of the URL ends in ".pdf"
            // or starts with another prefix.
            url.startsWith(PREFIX_NEW_TAB, true) -> {
                // Uri with newtab: prefix -> open in browser
                val cleanUrl = url.substring(PREFIX_NEW_TAB.length)
                openInBrowser(cleanUrl)
            }
            // Matches a PDF link both at the end of the URL and when a query string follows, so
            // "guide.pdf?v=2" also goes to the browser.
            url.endsWith(".pdf", true) || url.contains(".pdf?", true) -> {
                // PDF -> open in browser
                openInBrowser(url)
            }
            url.startsWith(PREFIX_MAILTO, true) -> {
                // Mailto: -> open email handler
                val mailTo = MailTo.parse(url)
                val intent = createEmailIntent(mailTo.to, mailTo.subject, mailTo.body)
                // A device with no email app throws here; an error dialog naming the recipient is
                // shown instead of crashing.
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(context.getString(R.string.email_handler_not_found, mailTo.to))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            url.startsWith(PREFIX_SECTION, true) -> {
                // section:// prefix -> open section
                val uri = url.parseUrl()
                // The fragment is read but not passed on; only the host picks the section.
                val subsection = uri.fragment
                val section = uri.host
                if (section == null)
                    // Navigate to parent page, which is the main (home) page
                    context.startActivity(HomeActivity.createIntent(context, eGuide))
                else
                    // Navigate to specific section
                    context.startActivity(SectionActivity.createIntent(context, eGuide.slug, section))
            }
            else -> {
                // Open in browser
                openInBrowser(url)
            }
        }
        // Returning true for every branch means the WebView itself never navigates away from the
        // section page; every link is handed to another handler.
        return true
    }

    // Override WebViewClient.shouldInterceptRequest(). If the requested resource is an image (eg .png, .jpg, etc.)
    // and that image was downloaded, read the image from the downloaded location
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        request.url?.toString()?.let { url ->
            val file = context.getDownloadedImageFile(url)
            // Only files already downloaded are served locally; anything else falls through to the
            // normal network load.
            if (file.exists()) {
                // Found image, determine file type
                val fileType = MimeTypeMap.getFileExtensionFromUrl(url)?.run {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(this)
                }

                // The stream is handed to the WebView, which reads it after this method returns.
                val data = FileInputStream(file)
                return WebResourceResponse(fileType, ApiConstants.CHARSET, data)
            }
        }
        return super.shouldInterceptRequest(view, request)
    }
}
