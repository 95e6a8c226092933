package app.iptv.core.common.helpers

import android.app.Activity
import android.app.AlertDialog
import com.village.ott.R

object DialogUtils {
    /** Asks whether to play a file from its saved position: start over = 1, resume = 2, leave = 3. */
    fun showResumeDialog(activity: Activity, title: String?, onChoice: (Int) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(false)
            .setNegativeButton(R.string.start_over) { _, _ -> onChoice(1) }
            .setPositiveButton(R.string.resume) { _, _ -> onChoice(2) }
            .setNeutralButton(R.string.leave) { _, _ -> onChoice(3) }
            .show()
    }
}
