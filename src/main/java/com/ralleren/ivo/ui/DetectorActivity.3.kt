package com.ralleren.ivo.ui

import android.annotation.SuppressLint
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.inputmethod.InputMethodManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralleren.ivo.MyApplication
import com.ralleren.ivo.classes.Affiliate
import com.ralleren.ivo.facenet.model.ModelInfo
import com.ralleren.ivo.services.websocket.MessageListener
import com.ralleren.ivo.utils.Utils
import ralleren.ivo.R

class DetectorActivity : CameraActivity(), ImageReader.OnImageAvailableListener,
    MessageListener {
    companion object {
        /**
         * The activity is held in a static field, and the annotation silences the lint warning
         * about it.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var detectorActivity: DetectorActivity
    }
    private val modelInfo: ModelInfo
    private val metricToBeUsed: String

    private var settingsDialog: android.app.Dialog? = null
    private var vehicleDialog: android.app.Dialog? = null
    private var passwordDialog: android.app.Dialog? = null

    private var affiliateList: ArrayList<Affiliate>
    private fun vehicleInputDialog() {
        try {
            // Returning while a dialog is showing keeps repeated calls from stacking a second
            // copy.
            if (vehicleDialog != null && vehicleDialog!!.isShowing) {
                return
            }
            vehicleDialog = android.app.Dialog(this)
            vehicleDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            vehicleDialog!!.setContentView(R.layout.dialog_vehicle)
            // Back and outside touches cannot close this dialog, so a non-empty vehicle number on
            // OK is the only way out.
            vehicleDialog!!.setCancelable(false)
            val armed_btn_ok = vehicleDialog!!.findViewById<android.widget.Button>(R.id.dialog_vehicle_info_btn_ok)
            val vehicleValText = vehicleDialog!!.findViewById<android.widget.TextView>(R.id.et_Vehicle_Number)
            vehicleDialog!!.show()
            armed_btn_ok?.setOnClickListener {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(armed_btn_ok.windowToken, 0)
                // Only an empty field is refused, so a whitespace-only value is saved.
                if (vehicleValText?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),resources.getString(R.string.you_must_enter_vehicle_number),Snackbar.LENGTH_LONG)

                } else {
                    MyApplication.getInstance().sharedPrefManager.saveVehicle(vehicleValText?.text.toString())
                    // Initialization runs after the vehicle is stored and before the dialog is
                    // dismissed.
                    basicInitialization()
                    vehicleDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            // This catch covers building the dialog only. The click listeners run later, so
            // exceptions thrown inside them are not caught here.
            val message = """[Exception in DetectorActivity:vehicleInputDialog] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }

    fun passwordDialog() {
        try {
            if (passwordDialog != null && passwordDialog!!.isShowing) {
                return
            }
            passwordDialog = android.app.Dialog(this)
            passwordDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            passwordDialog?.setContentView(R.layout.dialog_password)
            passwordDialog?.setCancelable(false)
            val btnOk = passwordDialog?.findViewById<android.widget.Button>(R.id.dialog_password_btn_ok)
            val btnDialogPasswordCancel = passwordDialog?.findViewById<android.widget.Button>(R.id.dialog_password_btn_cancel)
            val passwordEditText = passwordDialog?.findViewById<android.widget.TextView>(R.id.et_password)
            passwordDialog?.show()
            btnOk?.setOnClickListener {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(btnOk.windowToken, 0)
                if (passwordEditText != null) {
                    if (passwordEditText.text.length == 0) {
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Please enter password",Snackbar.LENGTH_LONG)
                    } else {
                        // The entry is compared with the stored settings password. On a match the
                        // settings dialog opens first and then this dialog closes.
                        if (passwordEditText.text.toString().equals(MyApplication.getInstance().sharedPrefManager.getSettingPassword())) {
                            settingsDialog()
                            passwordDialog?.dismiss()
                        } else {
                            MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Password not matching..",Snackbar.LENGTH_LONG)
                        }

                    }
                }
            }
            btnDialogPasswordCancel?.setOnClickListener {
                passwordDialog?.dismiss()
            }
        } catch (e: Exception) {
            val message =
                """[Exception in DetectorActivity:passwordDialog] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }
    private fun settingsDialog() {
        try {
            if (settingsDialog != null && settingsDialog!!.isShowing) {
                return
            }
            settingsDialog = android.app.Dialog(this)
            settingsDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            settingsDialog?.setContentView(R.layout.dialog_settings)
            settingsDialog?.setCancelable(false)
            val btnOk = settingsDialog?.findViewById<android.widget.Button>(R.id.dialog_setting_btn_ok)
            val btnCancel = settingsDialog?.findViewById<android.widget.Button>(R.id.dialog_setting_btn_cancel)
            val btnResetAllFaces = settingsDialog?.findViewById<android.widget.Button>(R.id.dialog_setting_reset_faces)
            val syncFaces = settingsDialog?.findViewById<SwitchMaterial>(R.id.fetch_switch_mode)
            val adminModeCheckbox = settingsDialog?.findViewById<SwitchMaterial>(R.id.admin_switch_mode)
            val vehicleValText = settingsDialog?.findViewById<android.widget.TextView>(R.id.et_vehicle_val)
            val faceVal = settingsDialog?.findViewById<android.widget.TextView>(R.id.et_Face_val)
            val headSizeVal = settingsDialog?.findViewById<android.widget.TextView>(R.id.et_head_size_val)
            val sampleTimeVal = settingsDialog?.findViewById<android.widget.TextView>(R.id.et_sample_time_val)
            val affiliateText = settingsDialog?.findViewById<android.widget.TextView>(R.id.tv_affiliate)
            val baseUrlVal = settingsDialog?.findViewById<android.widget.TextView>(R.id.et_server_url_val)
            val appVersionText = settingsDialog?.findViewById<android.widget.TextView>(R.id.tv_app_version)
            val deviceIdText = settingsDialog?.findViewById<android.widget.TextView>(R.id.tv_device_id)

            appVersionText?.text = "Version : 10.43"
            deviceIdText?.text = "Device ID : ${Utils.DEVICE_ID}"

            vehicleValText?.text = MyApplication.getInstance().sharedPrefManager.getVehicle()
            // With no stored face index, the field shows the model's default threshold, the cosine
            // one when the metric is "cosine" and the L2 one otherwise.
            faceVal?.text = with(MyApplication.getInstance().sharedPrefManager.getFaceIndex()) {
                if (isEmpty()) {
                    (if (metricToBeUsed == "cosine") modelInfo.cosineThreshold else modelInfo.l2Threshold).toString()
                } else {
                    this
                }
            }
            headSizeVal?.text = MyApplication.getInstance().sharedPrefManager.getHeadSize()
            sampleTimeVal?.text = MyApplication.getInstance().sharedPrefManager.getSampleTime()
            baseUrlVal?.text = Utils.BASE_URL
            affiliateText?.text = MyApplication.getInstance().sharedPrefManager.getSelectedAffiliate().affiliateName
            adminModeCheckbox?.isChecked = MyApplication.getInstance().sharedPrefManager.getAdminMode()
            syncFaces?.isChecked = MyApplication.getInstance().utils.getEnableFaceDataSync()
            // Focus is placed on the vehicle field before showing so it receives input first.
            vehicleValText?.requestFocus()
            settingsDialog?.show()
            affiliateText?.setOnClickListener {
                // The picker opens only when at least one affiliate is loaded.
                if (affiliateList.size > 0) {
                    showAffiliateSelectionDialog(true)
                }
            }
            // Admin mode is persisted on every toggle, not on OK, so Cancel does not undo it.
            adminModeCheckbox?.setOnCheckedChangeListener { buttonView, isChecked ->
                MyApplication.getInstance().sharedPrefManager.setAdminMode(buttonView.isChecked)
            }
            // Sets both the in-memory flag and the stored preference, so the current session and
            // later launches agree.
            syncFaces?.setOnCheckedChangeListener { it, isChecked ->
                MyApplication.getInstance().utils.enableFaceDataSync = it.isChecked
                MyApplication.getInstance().sharedPrefManager.setenableFacesDataSync(it.isChecked)
            }
            // Each field is validated and saved on its own, so an invalid value in one field does
            // not stop the others from being saved. This button never dismisses the dialog.
            btnOk?.setOnClickListener {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.hideSoftInputFromWindow(btnOk.windowToken, 0)
                if (vehicleValText?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Vehicle Number !!",Snackbar.LENGTH_SHORT)
                } else {
                    MyApplication.getInstance().sharedPrefManager.saveVehicle(vehicleValText?.text.toString())
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Vehicle Number Saved successfully !!",Snackbar.LENGTH_SHORT)
                }

                if (faceVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Face Threshold Value!!",Snackbar.LENGTH_SHORT)
                } else {
                    val input = faceVal?.text.toString()
                    val editedFaceThreshold = input.toFloatOrNull()
                    // Only a parsed float from 0.51 through 1.0 inclusive is saved, e.g. "0.6" is
                    // saved as "0.6", while "0.5", "1.2" or "abc" are rejected and the field is
                    // reset to the stored value.
                    if (editedFaceThreshold != null && (editedFaceThreshold in 0.51f..1.0f)) {
                        MyApplication.getInstance().sharedPrefManager.setFaceIndex(editedFaceThreshold.toString())
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Face Threshold Value Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                        faceVal?.text = MyApplication.getInstance().sharedPrefManager.getFaceIndex().toString()
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Face Threshold Value!! Value should be between(.50-1.00)",Snackbar.LENGTH_SHORT)
                    }
                }

                if (headSizeVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Face Size Value !!",Snackbar.LENGTH_SHORT)
                } else {
                    val headSize = headSizeVal?.text.toString()
                    val size = headSize.toIntOrNull()
                    // The size must be a whole number from 50 through 1000 inclusive, e.g. "12.5"
                    // or "49" is rejected and the stored value is put back.
                    if (size != null && size in 50..1000) {
                        MyApplication.getInstance().sharedPrefManager.setHeadSize(size.toString())
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Face Size Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                       headSizeVal?.text = MyApplication.getInstance().sharedPrefManager.getHeadSize()
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Face Size!! Head Size should be between 50 and 1000.",Snackbar.LENGTH_SHORT)
                    }
                }
                if (sampleTimeVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Sample Time  !!",Snackbar.LENGTH_SHORT)
                } else {
                    // Only this field is trimmed before parsing, so " 5 " is accepted here as 5.
                    // The accepted range is 1 through 10 inclusive.
                    val sampleTime = sampleTimeVal?.text.toString().trim()
                       val sampleTimeValue = sampleTime.toIntOrNull()
                    if (sampleTimeValue != null && (sampleTimeValue in 1..10)) {
                        MyApplication.getInstance().sharedPrefManager.setSampleTime(sampleTimeValue.toString())
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Sample Time Value Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                        sampleTimeVal?.text = MyApplication.getInstance().sharedPrefManager.getSampleTime()
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Sample Time Value!! Value should be between 1 and 10.",Snackbar.LENGTH_SHORT)
                    }
                }
                if (baseUrlVal?.text?.length == 0) {
                    MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"You must enter Base Url !!",Snackbar.LENGTH_SHORT)
                } else {
                    val baseUrl = baseUrlVal?.text.toString()
                    if (baseUrl.startsWith("https://")) {
                        MyApplication.getInstance().sharedPrefManager.setBaseUrl(baseUrl)
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Base Url Saved successfully !!",Snackbar.LENGTH_SHORT)
                    } else {
                        baseUrlVal?.text = Utils.BASE_URL
                        MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"Invalid Base URL!! It should start with https://",Snackbar.LENGTH_SHORT)
                    }
                }
            }
            // Clearing the reference lets the next call build a fresh dialog.
            btnCancel?.setOnClickListener {
                settingsDialog?.dismiss()
                settingsDialog = null
            }

            btnResetAllFaces?.setOnClickListener {

                // Posting with zero delay runs the reset after this click handler returns, so the
                // snackbar below is shown before the deletion runs. The order is face files, then
                // database records, then stored faces, then stopping the sync helper.
                Handler(Looper.getMainLooper()).postDelayed({
                    MyApplication.getInstance().deleteFacesFromFiles()
                    MyApplication.getInstance().dbManager?.deleteAllRecords()
                    MyApplication.getInstance().deleteFacesFromStorage()
                    MyApplication.getInstance().faceSyncHelper?.stopRunning()
                }, 0)
                MyApplication.getInstance().utils.snack(findViewById(android.R.id.content),"All faces removed successfully!",Snackbar.LENGTH_SHORT)

            }
        } catch (e: Exception) {
            val message = """[Exception in DetectorActivity:settingsDialog] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile("DetectorActivity", message)
        }
    }
}
