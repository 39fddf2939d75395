/*
 * While an activity is in the foreground, shows each local SHOW_PUSH_NOTIFICATION_POPUP broadcast
 * as an OK dialog holding its PUSH_NOTIFICATION_MESSAGES text. onActivityResumed must run on every
 * resume. Each call registers a fresh receiver plus a lifecycle observer that removes both at the
 * next pause, so registrations never pile up over pause and resume cycles.
 */
package screen

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object ResumeHandler {
    /** Until the activity pauses, each push popup broadcast shows its message in a dialog on it. */
    fun onActivityResumed(activity: AppCompatActivity) {
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The dialog is built on the activity, which can host a window, rather than on the
                // context handed to onReceive.
                AlertDialog.Builder(activity)
                    .setMessage(intent.getStringExtra("PUSH_NOTIFICATION_MESSAGES"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
        // A local broadcast reaches only receivers registered in this process.
        broadcasts.registerReceiver(receiver, IntentFilter("SHOW_PUSH_NOTIFICATION_POPUP"))
        activity.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // A newly added observer first receives the events up to the current state. This
                // return ignores those and every event but ON_PAUSE.
                if (event != Lifecycle.Event.ON_PAUSE) return
                broadcasts.unregisterReceiver(receiver)
                // Removing the observer keeps a later pause from unregistering a receiver that is
                // already gone.
                source.lifecycle.removeObserver(this)
            }
        })
    }
}
