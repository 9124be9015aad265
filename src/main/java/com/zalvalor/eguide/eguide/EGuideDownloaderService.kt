/*
 * Runs one eGuide download per start request on its own thread, using the app's backend, account,
 * request queue and database. Each start registers its downloader under the slug so that
 * cancelDownload can reach it, and it updates one notification as images arrive. On finish the
 * start clears its entry, rewrites the notification with the outcome, broadcasts the result to the
 * app's own package and stops itself. Any exception is caught and reported as an unsuccessful
 * finish instead of ending the worker thread.
 */
package com.zalvalor.eguide.eguide

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Downloads an eGuide for offline use on a worker thread, shows the image progress and the outcome
 * in notification 2, and broadcasts ACTION_DOWNLOAD_FINISHED when done.
 */
class EGuideDownloaderService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val eGuideSlug = intent!!.getStringExtra(EXTRA_EGUIDE_SLUG)!!
        val app = application as MegApplication
        val downloader = EGuideDownloader(app.eGuideManager.backend, applicationContext, app.accountManager,
                app.volley.requestQueue, app.database.getDownloadedContentDao())
        // A second start for the same slug replaces this entry, so cancelDownload then reaches
        // only the newest downloader.
        downloaders[eGuideSlug] = downloader

        val channel = getString(R.string.download_channel)
        val notifications = NotificationManagerCompat.from(this)
        // Creating a channel whose ID already exists keeps that channel, so this can run on every
        // start. Low importance keeps the progress updates silent.
        notifications.createNotificationChannel(NotificationChannelCompat.Builder(
                channel, NotificationManagerCompat.IMPORTANCE_LOW).setName(channel).build())
        val notification = NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.download_progress_title, eGuideSlug))

        // The downloader blocks on its requests, so it must not run on the main thread.
        thread {
            val success = try {
                downloader.downloadEGuide(eGuideSlug, intent.getBooleanExtra(EXTRA_SKIP_EXISTING_IMAGES, false)) { _, done, total ->
                    notifications.notify(NOTIFICATION_ID, notification.setProgress(total, done, false).build())
                }
                true
            } catch (e: Exception) {
                Timber.e(e, "Download of eGuide $eGuideSlug failed")
                false
            }
            // Removes the entry only while it still holds this downloader, so a newer download for
            // the same slug, registered meanwhile, stays cancellable.
            downloaders.remove(eGuideSlug, downloader)
            // A progress of (0, 0, false) removes the bar and leaves only the finished or failed
            // title.
            notifications.notify(NOTIFICATION_ID, notification.setProgress(0, 0, false)
                    .setContentTitle(getString(if (success) R.string.download_finished else R.string.download_failed, eGuideSlug))
                    .build())
            sendBroadcast(Intent(ACTION_DOWNLOAD_FINISHED).setPackage(packageName)
                    .putExtra(EXTRA_DOWNLOAD_FINISHED_SUCCESS, success))
            // stopSelf with this start ID stops the service only if no later start has arrived, so
            // a download started after this one keeps it alive.
            stopSelf(startId)
        }
        // If the process is killed, the system does not recreate the service, so an interrupted
        // download is not resumed.
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_DOWNLOAD_FINISHED = "com.zalvalor.eguide.DOWNLOAD_FINISHED"
        const val EXTRA_DOWNLOAD_FINISHED_SUCCESS = "download-finished-success"
        const val EXTRA_EGUIDE_SLUG = "eguide-slug"
        const val EXTRA_SKIP_EXISTING_IMAGES = "skip-existing-images"
        const val NOTIFICATION_ID = 2

        // Running downloads by eGuide slug; the service runs in the app's own process.
        private val downloaders = ConcurrentHashMap<String, EGuideDownloader>()

        fun createIntent(context: Context, eGuideSlug: String, skipExistingImages: Boolean = false): Intent {
            return Intent(context, EGuideDownloaderService::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                    .putExtra(EXTRA_SKIP_EXISTING_IMAGES, skipExistingImages)
        }

        fun cancelDownload(context: Context, eGuideSlug: String) {
            // Does nothing when no download for the slug is registered.
            downloaders[eGuideSlug]?.cancel()
        }
    }
}
