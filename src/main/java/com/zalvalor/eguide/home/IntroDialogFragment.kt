/*
 * Shows a non-cancelable intro dialog for one e-guide, identified by a slug passed in its
 * arguments, and applies the user's setup choices. The companion factory returns a dialog only
 * while the e-guide is not yet configured. Once the view exists, the e-guide content is loaded
 * asynchronously and setupView fills the name and wires the checkboxes. Pressing continue applies
 * push, download and shortcut choices, marks the e-guide configured, logs an analytics event and
 * dismisses. Dismissal is then reported to the host activity if it implements IntroDialogListener.
 */
package com.zalvalor.eguide.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide.addEGuideLauncherShortcut

class IntroDialogFragment : DialogFragment() {

    /**
     * Read on first access; the double-bang throws if the fragment was built without
     * ARG_EGUIDE_SLUG, so instances must come from newInstance.
     */
    val eGuideSlug by lazy { arguments?.getString(ARG_EGUIDE_SLUG)!! }

    /**
     * The host activity implements this to learn when the dialog is gone; onDismiss calls it.
     */
    interface IntroDialogListener {
        fun onIntroDialogClosed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_eguide_intro, container, false)
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // we do not want these dialogs to be cancelable or closeable via back button, so disable both;
        // the fragment applies its own flag to the dialog once this returns
        isCancelable = false
        return super.onCreateDialog(savedInstanceState).apply {
            // Together with isCancelable this leaves the continue button as the only way to close
            // the dialog.
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = requireActivity().application as MegApplication
        // The callback's second value is ignored. Nothing is bound or clickable until the load
        // delivers content, because setupView only runs from here.
        app.eGuideLoader.loadEGuideAsync(eGuideSlug, null, { eGuide, _ ->
            setupView(view, eGuide)
        })
    }

    fun setupView(view: View, eGuide: EGuideContent) {
        val app = requireActivity().application as MegApplication
        val tvName = view.findViewById<TextView>(R.id.tvInstitutionName)
        tvName.text = eGuide.name

        val checkHomescreen = view.findViewById<CheckBox>(R.id.checkHomescreenShortcut)
        checkHomescreen.visibility = View.GONE // always hide the homescreen shortcut option
        // If we know that the launcher doesn't support platform pin shortcuts, disable and uncheck the checkbox.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(view.context)) {
            checkHomescreen.isChecked = false
            checkHomescreen.isEnabled = false
        }

        val checkPush = view.findViewById<CheckBox>(R.id.checkPushNotifications)
        // Either condition hides it, and unchecking first makes the later configurePush call
        // receive false.
        if (!app.pushManager.areNotificationAllowed() || !eGuide.isPushEnabled()) {
            // If notifications aren't allowed or push isn't enabled for this E-Guide, hide checkbox entirely
            checkPush.isChecked = false
            checkPush.visibility = View.GONE
        }

        val checkDownload = view.findViewById<CheckBox>(R.id.checkDownloadContent)

        val btnContinue = view.findViewById<View>(R.id.btnContinue)
        // Enabled here, after content has loaded, so continue cannot act before the e-guide is
        // known.
        btnContinue.isEnabled = true
        btnContinue.setOnClickListener {
            // A shortcut is added only when the box is both checked and shown.
            if (checkHomescreen.isChecked && checkHomescreen.visibility == View.VISIBLE) {
                addEGuideLauncherShortcut(view.context, eGuide, showLauncher = false)
            }
            // Called on every continue, so push is switched off explicitly when the box is
            // unchecked or hidden.
            app.pushManager.configurePush(eGuideSlug, checkPush.isChecked)
            if (checkDownload.isChecked) {
                val intent = EGuideDownloaderService.createIntent(view.context, eGuideSlug)
                activity?.startService(intent)
            }
            // After this, createIfNeededForEGuide returns null for the same slug, so the intro is
            // not offered again.
            app.eGuideManager.setEGuideConfigured(eGuideSlug)
            trackEvent(
                AnalyticsTracker.CATEGORY_UI_ACTION,
                "introduction-continue",
                eGuideSlug,
                mutableMapOf(
                    "Add homescreen shortcut" to checkHomescreen.isChecked.toString(),
                    "Download content" to checkDownload.isChecked.toString(),
                    "Enable push notifications" to checkPush.isChecked.toString()
                )
            )

            // Dismissing runs onDismiss, which notifies the host activity.
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? IntroDialogListener)?.onIntroDialogClosed()
    }

    companion object {
        const val TAG = "eguide-intro-dialog"
        const val ARG_EGUIDE_SLUG = "eguide-slug"

        fun newInstance(eGuideSlug: String) =
            IntroDialogFragment()
                .apply {
                    arguments = Bundle().apply { putString(ARG_EGUIDE_SLUG, eGuideSlug) }
                }

        /**
         * Returns null when the e-guide is already configured, so callers show a dialog only on a
         * non-null result.
         */
        fun createIfNeededForEGuide(eGuideSlug: String, eGuideManager: EGuideManager): IntroDialogFragment? {
            return if (eGuideManager.isEGuideConfigured(eGuideSlug)) {
                null
            } else {
                newInstance(eGuideSlug)
            }
        }
    }
}
