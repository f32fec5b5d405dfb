/*
 * Fetches the last archive playback offset for the player's program and decides where playback
 * starts. On a successful response, a positive offset in seconds brings up a yes/no dialog on the
 * UI thread. Yes resumes from that offset and no starts without one. Every path, including a
 * failed request, ends in loadRecordFinish.
 */
package tw.org.pribeno.nclibrary.fragments.vod

import org.json.JSONObject

import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.tool.DebugLog

internal class LoadLastRecordTask(private val player: VodPlayer) : () -> Unit {

    override fun invoke() {
        // Get the last archive playback record.
        val response = APIHelper
            .instance()
            .arcLastProcess(player.program.pid)
        if (response.success) {
            val jsonObject = JSONObject(response.body)
            // A missing offset becomes -1, which skips the dialog just as 0 does.
            val recordOffset = jsonObject.optInt("offset", -1)
            player.runOnUiThread {
                // Show confirm dialog.
                if (recordOffset > 0) {
                    // requesting stays true while the dialog is open and is cleared by whichever
                    // button is pressed.
                    player.requesting = true
                    // On yes, seconds are converted to milliseconds, so an offset of 90 gives a
                    // startOffset of 90000.
                    player.showConfirmDialog(
                        message = player.getStringRes(R.string.message_intro_continued_read),
                        positiveButtonResId = R.string.yes,
                        positiveAction = {
                            player.requesting = false
                            player.startOffset = recordOffset * 1000
                            DebugLog.i(player.TAG, "loadLastRecord-startOffset= ${player.startOffset}")
                            player.loadRecordFinish(player.startOffset)
                        },
                        negativeButtonResId = R.string.no,
                        negativeAction = {
                            player.requesting = false
                            player.loadRecordFinish()
                        }
                    )
                } else {
                    player.loadRecordFinish()
                }
            }
        } else {
            // A failure still calls loadRecordFinish, with no offset, before showing the error
            // body in a toast.
            player.loadRecordFinish()
            player.toast("${player.getStringRes(R.string.message_response_failed)}: ${response.errorBody}")
        }
    }
}
