package com.ralleren.ivo.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ImageReader
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.classes.FaceRecognition
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.utils.Utils
import ralleren.ivo.R
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener, MessageListener {

    companion object {

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var detectorActivity: DetectorActivity

    }

    /***********************************************************************************************
     * Global Objects Declaration
     **********************************************************************************************/

    private lateinit var affiliateList: ArrayList<Affiliate>

    /**
     * Each timer is paired with its current task, and onPause cancels every task.
     */
    private var qrcSquareTimerTask: TimerTask? = null
    private val qrcSquareTimer = Timer()

    private var addRiderFaceTimerTask: TimerTask? = null
    private val addRiderFaceTimer = Timer()

    private var passwordButtonTimerTask: TimerTask? = null
    private val passwordButtonTimer = Timer()

    private var allowPushMessageTimerTask: TimerTask? = null
    private val allowPushMessageTimer = Timer()

    private var settingsDialog: Dialog? = null
    private var switchATSPDialog: Dialog? = null

    private var addNewFaceDialog: Dialog? = null
    private var recognitionToUpdate: FaceRecognition? = null

    private fun onSettingsSaveClick(
        detector: DetectorActivity,
        saveButton: Button,
        etVehicle: TextView?,
        etFaceIndex: TextView?,
        etHeadSize: TextView?,
        etSampleTime: TextView?,
        etSdhsUrl: TextView?, view: View
    ) {
        (detector.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            saveButton.windowToken, 0
        )
        // Fields are checked in this order and only the first empty one is reported; nothing is
        // saved until all five have text. A null view yields "null", not an empty string, so it
        // passes its check.
        if (etVehicle?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_vehicle_number),
                Snackbar.LENGTH_LONG
            )
        } else if (etFaceIndex?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_face_index),
                Snackbar.LENGTH_LONG
            )
        } else if (etHeadSize?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_head_size),
                Snackbar.LENGTH_LONG
            )
        } else if (etSampleTime?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.you_must_enter_sample_time),
                Snackbar.LENGTH_LONG
            )
        } else if (etSdhsUrl?.text.toString().isEmpty()) {
            MyApplication.getInstance().utils.snack(
                detector.findViewById(android.R.id.content),
                detector.resources.getString(R.string.dialog_settings_sdhs_url),
                Snackbar.LENGTH_LONG
            )
        } else {
            MyApplication.getInstance().sharedPrefManager.saveFaceIndex(etFaceIndex?.text.toString())
            MyApplication.getInstance().sharedPrefManager.saveHeadSize(etHeadSize?.text.toString())
            MyApplication.getInstance().sharedPrefManager.saveSampleTime(etSampleTime?.text.toString())
            MyApplication.getInstance().sharedPrefManager.saveVehicle(etVehicle?.text.toString())
            var url = etSdhsUrl?.text.toString()
            // Ensures one trailing slash: "host/api" becomes "host/api/", and "host/api/" is kept
            // as is.
            url = if (url.endsWith("/")) url else "$url/"
            MyApplication.getInstance().sharedPrefManager.saveSDHSUrl(url)
            Utils.BASE_URL = url

            // This runs after every preference is saved, so the stored face index is the raw text;
            // it must also parse as a Double.
            MyApplication.getInstance().utils.setFACE_CONFIDENCE_LEVEL(etFaceIndex?.text.toString().toDouble())

            detector.settingsDialog?.dismiss()

            // Runs only after the prefs, BASE_URL and the confidence level hold the new values.
            detector.basicInitialization()

        }
    }

    private fun onSettingsCancelClick(detector: DetectorActivity,  view: View) {
        detector.settingsDialog?.dismiss()
    }

    private fun onClearFacesClick(currentContext: DetectorActivity,  view: View) {
        currentContext.clearAllFaces()
    }

    /*This dialog show a list of affiliates*/
    @SuppressLint("SetTextI18n")
    private fun showAffiliateSelectionDialog(showCancel: Boolean) {
        try {

            // Dismiss any open instance first so repeated calls don't stack dialogs behind the
            // replaced reference.
            if (switchATSPDialog != null && switchATSPDialog!!.isShowing) {
                switchATSPDialog!!.dismiss()
            }

            val dialogView = (this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.dialog_affiliate, null)

            // Initializing object
            switchATSPDialog = Dialog(this)
            // requestWindowFeature must come before setContentView, or Android throws.
            switchATSPDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            switchATSPDialog?.window?.decorView?.setBackgroundResource(android.R.color.transparent)
            switchATSPDialog?.setContentView(dialogView)
            switchATSPDialog?.setCancelable(false)

            // save button
            val btnSave = dialogView.findViewById<TextView>(R.id.btn_save)

            // cancel button
            val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)

            // With cancel hidden and the dialog not cancelable, the only way out is to pick an
            // affiliate and save.
            if (showCancel) {
                btnCancel.visibility = View.VISIBLE
            } else {
                btnCancel.visibility = View.GONE
            }

            // populate affiliate radio group
            val rgAffiliate = dialogView.findViewById<RadioGroup>(R.id.rg_dfs_fontSelection)

            for (affilate in affiliateList) {
                val txtName = affilate.affiliateName

                val btn = RadioButton(applicationContext)
                btn.text = txtName
                btn.setTextColor(Color.BLACK)
                btn.textSize = resources.getDimension(R.dimen._8ssp)
                // the affiliate ID doubles as the radio button ID
                val affilId = affilate.affiliateID
                // A non-numeric affiliate ID makes toInt() throw here; the outer catch only logs
                // it, so the dialog is never shown.
                btn.id = affilId.toInt()
                rgAffiliate.addView(btn)


            }

            // Ok click handler
            btnSave.setOnClickListener {
               // -1 is RadioGroup's value for "nothing checked".
               if (rgAffiliate.checkedRadioButtonId != -1) {
                   // The dialog is dismissed before saving, so a failure below leaves it closed
                   // with only a log entry.
                   switchATSPDialog?.dismiss()

                   try {
                       val radioButtonID = rgAffiliate.checkedRadioButtonId
                       // The selection is matched back to an affiliate through the Int's string
                       // form, so an ID like "007" becomes 7 and then "7", and it finds no match.
                       val affId = radioButtonID.toString()

                       // There is no break, so if two affiliates share an ID, the last one saved
                       // wins.
                       for (affilate in affiliateList) {
                           if (affilate.affiliateID == affId) {
                               MyApplication.getInstance().sharedPrefManager.saveAffiliate(affilate)
                               Utils.AFF_ID = affId
                           }
                       }

                       basicInitialization()

                   } catch (e: Exception) {
                       MyApplication.getInstance().utils.writeLogFile(
                           "DetectorActivity",
                           ("[Exception in " + "DetectorActivity" + ":" + "showSwitchATSPDialog" + ":" +
                                   "btnOk" + "] " + " [" + e.localizedMessage + "]").trimIndent()
                       )
                   }
               } else {
                   // Show alert
                   MyApplication.getInstance().utils.showToast(this@DetectorActivity, "Please select an affiliate", false, "DetectorActivity")
               }
            }

            // Cancel click handler
            btnCancel.setOnClickListener {
                switchATSPDialog?.dismiss()
            }

            switchATSPDialog?.show()

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                ("[Exception in " + "DetectorActivity" + ":" + "showSwitchATSPDialog" + "] " + " [" + e.localizedMessage + "]").trimIndent()
            )
        }
    }

    /*This show Add face dialog*/
    private fun showAddFaceDialog(recognition: FaceRecognition) {
        try {
            if (addNewFaceDialog != null && addNewFaceDialog!!.isShowing) {
                addNewFaceDialog!!.dismiss()
            }
            addNewFaceDialog = Dialog(this)
            addNewFaceDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE) //Remove default title

            addNewFaceDialog!!.setContentView(R.layout.register_face_dialog)

            addNewFaceDialog!!.setCancelable(false) //Prevent the dialog from cancelling accidentally

            val ivPhoto = addNewFaceDialog!!.findViewById<ImageView>(R.id.dlg_image)
            val etName = addNewFaceDialog!!.findViewById<EditText>(R.id.et_face_name)
            val etRiderId = addNewFaceDialog!!.findViewById<EditText>(R.id.et_rider_id)
            val etProgId = addNewFaceDialog!!.findViewById<EditText>(R.id.et_prog_id)

            val btnAdd = addNewFaceDialog!!.findViewById<Button>(R.id.btnSave)
            val btnCancel = addNewFaceDialog!!.findViewById<Button>(R.id.btnCancel)

            ivPhoto.setImageBitmap(recognition.straightFaceBitmap)

            val bitmap: Bitmap? = recognition.straightFaceBitmap

            // This stays empty when the face has no bitmap, and the Add handler then refuses with
            // a toast. It is computed once, when the dialog opens.
            var faceInBase64 = ""

            if (bitmap!= null) {
               faceInBase64 = MyApplication.getInstance().utils.convertBitmapToBase64(bitmap)
            }

            // Each empty field returns early, before the recognition object is touched.
            btnAdd.setOnClickListener(View.OnClickListener {

                val name = etName.text.toString()
                val riderId = etRiderId.text.toString()
                val progId = etProgId.text.toString()

                if (name.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "Enter name", false, "DetectorActivity")
                    return@OnClickListener
                }

                if (riderId.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "Enter Rider ID", false, "DetectorActivity")
                    return@OnClickListener
                }

                if (progId.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "Enter Program ID", false, "DetectorActivity")
                    return@OnClickListener
                }

                if (faceInBase64.isEmpty()) {
                    MyApplication.getInstance().utils.showToast(this, "No Base 64 Face detected", false, "DetectorActivity")
                    return@OnClickListener
                }

                recognition.riderName = name
                recognition.riderId = riderId
                recognition.programId = progId
                recognition.confirmationNo = ""
                recognition.faceBase64 = faceInBase64

                // The same recognition instance is stored, passed to the coroutine and registered,
                // so all three see the fields set above.
                recognitionToUpdate = recognition

                // Dispatchers.Main posts the launch, so the coroutine body runs after this
                // listener returns, which is after the dismiss and register below.
                CoroutineScope(Dispatchers.Main).launch {
                    addFaceDialogCoroutine(this@DetectorActivity, recognition)
                }

                addNewFaceDialog!!.dismiss()

                viewModel.register(recognition)
            })

            btnCancel.setOnClickListener {
                addNewFaceDialog!!.dismiss()
            }

            addNewFaceDialog!!.show()

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", "Exception in " + "DetectorActivity" + ":showAddFaceDialog: " + e.localizedMessage)
        }
    }

    /*This is event handler for Class DetectorActivity and called when activity is paused.*/
    override fun onPause() {

        try {

            isFragmentInitialized = false

            // A cancelled TimerTask can't be scheduled again, so a new task is needed after
            // resume. purge drops cancelled tasks from the queue, while the Timer thread itself
            // stays alive.
            if (qrcSquareTimerTask != null) {
                qrcSquareTimerTask!!.cancel()
                qrcSquareTimer.purge()
            }

            if (addRiderFaceTimerTask != null) {
                addRiderFaceTimerTask!!.cancel()
                addRiderFaceTimer.purge()
            }

            if (passwordButtonTimerTask != null) {
                passwordButtonTimerTask!!.cancel()
                passwordButtonTimer.purge()
            }

            if (allowPushMessageTimerTask != null) {
                allowPushMessageTimerTask!!.cancel()
                allowPushMessageTimer.purge()
            }

        } catch (e: Exception) {
            MyApplication.getInstance().utils.writeLogFile(
                "DetectorActivity",
                ("[Exception in " + "DetectorActivity" + ":" + "onPause" + "]" + " [" + e.localizedMessage + "]").trimIndent()
            )
        }

        // This is called outside the try so it always runs, which Android requires of onPause
        // overrides.
        super.onPause()

    }

}
