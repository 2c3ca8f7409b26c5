package com.lanlero.campaign.common

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The app's self-update: reads the release descriptor, downloads a newer APK and hands it to the
 * system installer, whose answer reaches [UpdateResultReceiver].
 */
object Updater {
    /** The server origin; set by the activity. */
    var baseUrl: () -> String = { "" }

    /** The release descriptor's path under [baseUrl]. */
    var latestPath = ""

    private const val INTERVAL = 6 * 60 * 60 * 1000L

    /** When check() last ran in this process, in elapsed-realtime milliseconds. */
    private var lastCheck: Long? = null

    fun due(): Boolean = lastCheck.let { it == null || SystemClock.elapsedRealtime() - it >= INTERVAL }

    /** The latest release when its versionCode is above the installed app's, else null. */
    fun check(context: Context): AppRelease? {
        lastCheck = SystemClock.elapsedRealtime()
        val connection = open("${baseUrl()}/$latestPath")
        val json = try {
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
        val release = AppRelease(
            versionCode = json.getInt("versionCode"),
            url = json.getString("url"),
            notes = json.optString("notes"),
            required = json.optBoolean("required"),
        )
        @Suppress("DEPRECATION")
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        return release.takeIf { it.versionCode > installed }
    }

    /** Saves the release's APK under the cache dir, reporting progress from 0 to 100. */
    fun download(context: Context, release: AppRelease, progress: (Int) -> Unit): File {
        val url = if (release.url.startsWith("https://")) release.url else baseUrl() + release.url
        val connection = open(url)
        val file = File(context.cacheDir, "update-${release.versionCode}.apk")
        try {
            val total = connection.contentLengthLong
            var done = 0L
            progress(0)
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        if (total > 0) progress((done * 100 / total).toInt())
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        progress(100)
        return file
    }

    /** Writes the APK into a PackageInstaller session and commits it. */
    fun install(context: Context, file: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            // Mutable, so that the installer can fill in its status.
            val result = Intent(context, UpdateResultReceiver::class.java)
                .setAction("${context.packageName}.UPDATE_RESULT")
            val pending = PendingIntent.getBroadcast(
                context, id, result, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        }
    }

    /** Opens an https address; a status outside 2xx throws an IOException that says so. */
    private fun open(url: String): HttpsURLConnection {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        val status = connection.responseCode
        if (status !in 200..299) {
            connection.disconnect()
            throw IOException("The update server answered with error $status.")
        }
        return connection
    }
}
