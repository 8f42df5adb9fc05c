/*
 * Receives Firebase Cloud Messaging pushes and hands each one to the detector activity's view
 * model by message type. onNewToken stores a refreshed token on the application and passes it to
 * background registration. onMessageReceived tests each known type in a fixed order, against every
 * data value and then against the "MessageType" key, so the first matching branch wins. While the
 * activity is absent, or when dispatch throws outside an inner catch, the whole message is
 * replayed about 3 seconds later on a fresh executor thread. Replays repeat for as long as that
 * keeps happening.
 */
package com.ralleren.ivo.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.ui.DetectorActivity.Companion.detectorActivity
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("FCM", "Refreshed token: $token")
        MyApplication.instance.FcmTokenId = token
        MyApplication.instance.registerFCMInBackground(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        try {
            // String concatenation on nullable values yields the text "null" for an absent key, so
            // a ResetCache push with no Message gives the summary "ResetCache: null".
            val summary: String = remoteMessage.data.get("MessageType") + ": " + remoteMessage.data.get("Message")
            val messageType = remoteMessage.data.get("MessageType")
            val log: String = "Firebase $messageType: $data"
            if (detectorActivity == null) {
                // the activity is not up yet, so deliver the message again a bit later
                retryMessage(remoteMessage)
            } else {
                // Matching on data values means a type name in any field counts, not just in
                // MessageType, so a push whose Message equals "IVOFetchRiderFaces" takes this
                // branch whatever its type.
                if (remoteMessage.data.values.contains("IVOFetchRiderFaces") || messageType == "IVOFetchRiderFaces") {
                    detectorActivity.viewModel.onFetchRiderFaces(summary, log)
                } else if (remoteMessage.data.values.contains("RemoveIVORiderFaces") || remoteMessage.data.get("MessageType").equals("RemoveIVORiderFaces")) {
                    try {
                        // A missing CustomData fails the `!!`, and a missing key throws
                        // JSONException; both are caught and logged below, so the message is not
                        // retried and no face is removed.
                        val confirmationNo: String = JSONObject(remoteMessage.data.get("CustomData")!!).getString("confirmationno")
                        val rider_id: String =
                            JSONObject(remoteMessage.data.get("CustomData")!!).getString("riderid")
                        val program_id: String = JSONObject(remoteMessage.data.get("CustomData")!!).getString("programid")
                        detectorActivity.viewModel.onRemoveRiderFace(rider_id, program_id, confirmationNo, summary, log)
                    } catch (ex: java.lang.Exception) {
                        val error =
                            ("[Exception in FireBaseMessagingService:onMessageReceived:" + "RemoveIVORiderFaces" + "]" +
                                    "[" + ex.localizedMessage + "]").trimIndent()
                        MyApplication.instance.utils.writeLogFile("FireBaseMessagingService", error)
                    }
                } else if (remoteMessage.data.values.contains("ResetCache") || remoteMessage.data.get("MessageType").equals("ResetCache")) {
                    detectorActivity.viewModel.onResetCache(log)
                } else if (remoteMessage.data.values.contains("AudioAnnouncement") || remoteMessage.data.get("MessageType").equals("AudioAnnouncement")) {
                    // The app language is the fallback, so the announcement still plays when
                    // CustomData or its "Lang" key is missing; that failure is only logged.
                    var audioLanguage: String = MyApplication.instance.utils.appLanguage
                    try {
                        val customData = remoteMessage.data.get("CustomData")!!
                        val jsonObject = JSONObject(customData)
                         audioLanguage = jsonObject.getString("Lang")

                    } catch (ex: java.lang.Exception) {
                        val error = ("[Exception in FireBaseMessagingService:onMessageReceived:" + "AudioAnnouncement" + "]" +
                                "[" + ex.localizedMessage + "]").trimIndent()
                        MyApplication.instance.utils.writeLogFile("FireBaseMessagingService", error)
                    }
                    detectorActivity.viewModel.onAudioAnnouncement(
                        remoteMessage.data.get("Message")
                            .toString(), log, audioLanguage
                    )
                } else if (remoteMessage.data.values.contains("SENDLOGS") || remoteMessage.data.get("MessageType").equals("SENDLOGS")) {
                    // An absent Message becomes the text "null", which is non-empty, so only an
                    // explicitly empty Message reaches the else branch.
                    if (remoteMessage.data.get("Message").toString().length > 0) detectorActivity.viewModel.onSendLogsEmail(
                        remoteMessage.data.get("Message").toString(),
                        log
                    ) else detectorActivity.viewModel.onSendLogsEmail("", log)
                } else if (remoteMessage.data.values.contains("DropNear")) {
                    detectorActivity.viewModel.onAudioAnnouncement(
                        remoteMessage.data.get("Message")
                            .toString(), log, MyApplication.instance.utils.appLanguage
                    )
                    detectorActivity.ivoStatusUpdateScheduler(10)
                } else if (remoteMessage.data.values.contains("DeviceActivated")) {
                    detectorActivity.viewModel.onAudioAnnouncement(
                        remoteMessage.data.get("Message")
                            .toString(), log, MyApplication.instance.utils.appLanguage
                    )
                    detectorActivity.handShakeApi()
                } else {
                    // Unrecognised types are only written to the log file, with no retry.
                    MyApplication.instance.utils.writeLogFile("FireBaseMessagingService",
                        remoteMessage.data.get("Message")
                            .toString()
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            // A replay runs the whole dispatch again, so any handler step that already took effect
            // before the exception runs a second time.
            retryMessage(remoteMessage)
            val error = "[Exception in FireBaseMessagingService:onMessageReceived()] \n[" + ex.localizedMessage + "]"
            MyApplication.instance.utils.writeLogFile("FireBaseMessagingService", error)
        }
    }

    private fun retryMessage(remoteMessage: RemoteMessage) {
        // The retried call runs on the executor's thread, not the thread that delivered the
        // message. Shut down at once, the executor still runs the task and then ends its thread.
        val task = Runnable { onMessageReceived(remoteMessage) }
        // Each retry creates its own single-thread executor, so overlapping retries run on
        // separate threads.
        Executors.newSingleThreadScheduledExecutor().run { schedule(task, 3, TimeUnit.SECONDS); shutdown() }
    }
}
