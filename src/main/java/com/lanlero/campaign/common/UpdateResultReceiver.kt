/*
 * Reacts to PackageInstaller status broadcasts for the app's own update, but only when they carry
 * its package-scoped action. A pending user action relaunches the confirmation intent sent by the
 * system, success is silent, an aborted install shows a cancellation toast, and any other status
 * shows a failure toast.
 */
package com.lanlero.campaign.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * Receives PackageInstaller results for the app's self-update. When the
 * system requires user confirmation, launches the confirmation prompt;
 * cancellations and failures are reported with a toast.
 */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "${context.packageName}.UPDATE_RESULT") return
        // A missing status defaults to STATUS_FAILURE and ends in the generic failure toast.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // With no embedded intent there is nothing to show, so it returns silently;
                // NEW_TASK is needed because a receiver's Context is not an Activity.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_FAILURE_ABORTED -> Toast.makeText(
                context, "Update cancelled. You can update later.", Toast.LENGTH_LONG,
            ).show()
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Toast.makeText(
                    context, "Update failed: ${message ?: "unknown error"}", Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
