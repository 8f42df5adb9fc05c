package com.ralleren.ivo.ui

import android.media.ImageReader
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.ui.viewmodel.DetectorViewModel
import ralleren.ivo.R
import kotlinx.coroutines.launch
import org.json.JSONObject

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    /**
     * If onMessage runs before this is set, the access throws and the outer catch logs it.
     */
    lateinit var viewModel: DetectorViewModel

    override fun getLayoutId(): Int {
        return R.layout.tfe_od_camera_connection_fragment_tracking
    }

    companion object {
        lateinit var detectorActivity: DetectorActivity
    }

    override fun onMessage(text: String) {
        var message = ""
        var srMsg = ""
        try {
            val json = JSONObject(text)
            // Non-JSON text, a missing key or a "data" value that is not an object throws here, so
            // the outer catch logs it and nothing is dispatched.
            val dataObj = json["data"] as JSONObject
            // messageTitle holds the "MessageType" field and messageType holds "MessageTitle"; the
            // branches below dispatch on messageTitle.
            val messageTitle = dataObj["MessageType"]
            val messageType = dataObj["MessageTitle"]
            message = dataObj["Message"].toString()


            srMsg ="Web Socket: $messageTitle: "+" $dataObj"
            Log.d("onMessageJSONDATA", dataObj.toString())
            // Titles other than those matched here are ignored.
            if(messageTitle =="IVOFetchRiderFaces"){
                viewModel.onFetchRiderFaces(message, srMsg)
            }else if(messageTitle == "RemoveIVORiderFaces"){

                // Any missing CustomData field is logged and the removal is skipped.
                try {
                    val customData = dataObj.getJSONObject("CustomData")
                    val confNo = customData.getString("confirmationno")
                    val riderId = customData.getString("riderid")
                    val programId = customData.getString("programid")

                    viewModel.onRemoveRiderFace(riderId,programId,confNo,message, srMsg)
                }catch (e:Exception){
                    MyApplication.getInstance()!!.utils.writeLogFile(
                        "PushMessage",
                        ("[Exception in DetectorActivity:onMessage:RemoveIVORiderFaces: ][" + e.localizedMessage + "]").trimIndent()
                    )
                }
            }
            else if(messageTitle =="AudioAnnouncement"){
                // Starts as the app language, so the announcement still plays in it when
                // CustomData or "Lang" is missing.
                var lang =  MyApplication.getInstance()!!.utils.appLanguage

                try {
                    val customData = dataObj.getJSONObject("CustomData")
                    lang = customData.getString("Lang")
                }catch (e:Exception){
                    MyApplication.getInstance()!!.utils.writeLogFile(
                        "PushMessage",
                        ("[Exception in DetectorActivity:onMessage:AudioAnnouncement: ][" + e.localizedMessage + "]").trimIndent()
                    )
                }


                viewModel.onAudioAnnouncement(message.toString(), srMsg,lang)
            }else if(messageTitle =="ResetCache"){
                viewModel.onResetCache( srMsg)
            }else if(messageTitle == "SENDLOGS"){
                viewModel.onSendLogsEmail(message.toString(), srMsg)
            }
            else if(messageTitle == "DropNear"){
                viewModel.onAudioAnnouncement(message.toString(), srMsg,MyApplication.getInstance()!!.utils.appLanguage)
                ivoStatusUpdateScheduler(10L)
            } else if(messageTitle == "DeviceActivated")
            {
                viewModel.onAudioAnnouncement(message.toString(), srMsg,MyApplication.getInstance()!!.utils.appLanguage)

                // Runs in the activity's lifecycle scope, so the handshake is cancelled if the
                // activity is destroyed.
                lifecycleScope.launch {
                    handShakeApi()
                }
            }
        } catch (e: Exception) {

            MyApplication.getInstance()!!.utils.writeLogFile(
                "WebSocketManager",
                ("[Exception in DetectorActivity:MessageListener:onMessage] [" + e.localizedMessage.toString() + "]").trimIndent()
            )
        }
    }
}
