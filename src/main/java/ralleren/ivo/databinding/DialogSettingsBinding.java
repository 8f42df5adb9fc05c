/*
 * Wraps the inflated settings dialog layout in an object whose public final fields point straight
 * at each of its views, so callers can read the switches, buttons, text fields and labels without
 * repeated lookups. Callers either inflate the layout through one of the two inflate overloads or
 * pass an already inflated root to bind. Both paths end in bind, which finds every child by id in
 * a fixed order and hands them all to the private constructor. A binding is built only when every
 * required view is present, and its fields never change afterwards.
 */
package ralleren.ivo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ralleren.ivo.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchMaterial adminSwitchMode;

  @NonNull
  public final MaterialButton dialogSettingBtnCancel;

  @NonNull
  public final MaterialButton dialogSettingBtnOk;

  @NonNull
  public final MaterialButton dialogSettingResetFaces;

  @NonNull
  public final EditText etFaceVal;

  @NonNull
  public final EditText etHeadSizeVal;

  @NonNull
  public final EditText etSampleTimeVal;

  @NonNull
  public final EditText etServerUrlVal;

  @NonNull
  public final EditText etVehicleVal;

  @NonNull
  public final SwitchMaterial fetchSwitchMode;

  @NonNull
  public final LinearLayout llFaceIndex;

  @NonNull
  public final LinearLayout llHeadSize;

  @NonNull
  public final LinearLayout llSampleTime;

  /**
   * Not looked up by id: bind casts the root view itself into this field, so it always refers to
   * the same ConstraintLayout as getRoot.
   */
  @NonNull
  public final ConstraintLayout relativeLayout;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final View settingsViewTopBorder;

  @NonNull
  public final TextView tvAffiliate;

  @NonNull
  public final TextView tvAffiliateLbl;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvFaceIndexLbl;

  @NonNull
  public final TextView tvHeadSizeLbl;

  @NonNull
  public final TextView tvSampleTimeLbl;

  @NonNull
  public final TextView tvServerUrlLbl;

  @NonNull
  public final TextView tvVehicleLbl;

  /**
   * Private so that instances come only from bind, after each view has passed its null check; the
   * arguments are stored without further checks.
   */
  private DialogSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchMaterial adminSwitchMode, @NonNull MaterialButton dialogSettingBtnCancel,
      @NonNull MaterialButton dialogSettingBtnOk, @NonNull MaterialButton dialogSettingResetFaces,
      @NonNull EditText etFaceVal, @NonNull EditText etHeadSizeVal,
      @NonNull EditText etSampleTimeVal, @NonNull EditText etServerUrlVal,
      @NonNull EditText etVehicleVal, @NonNull SwitchMaterial fetchSwitchMode,
      @NonNull LinearLayout llFaceIndex, @NonNull LinearLayout llHeadSize,
      @NonNull LinearLayout llSampleTime, @NonNull ConstraintLayout relativeLayout,
      @NonNull TextView settingsTitle, @NonNull View settingsViewTopBorder,
      @NonNull TextView tvAffiliate, @NonNull TextView tvAffiliateLbl,
      @NonNull TextView tvAppVersion, @NonNull TextView tvDeviceId, @NonNull TextView tvFaceIndexLbl,
      @NonNull TextView tvHeadSizeLbl, @NonNull TextView tvSampleTimeLbl,
      @NonNull TextView tvServerUrlLbl, @NonNull TextView tvVehicleLbl) {
    this.rootView = rootView;
    this.adminSwitchMode = adminSwitchMode;
    this.dialogSettingBtnCancel = dialogSettingBtnCancel;
    this.dialogSettingBtnOk = dialogSettingBtnOk;
    this.dialogSettingResetFaces = dialogSettingResetFaces;
    this.etFaceVal = etFaceVal;
    this.etHeadSizeVal = etHeadSizeVal;
    this.etSampleTimeVal = etSampleTimeVal;
    this.etServerUrlVal = etServerUrlVal;
    this.etVehicleVal = etVehicleVal;
    this.fetchSwitchMode = fetchSwitchMode;
    this.llFaceIndex = llFaceIndex;
    this.llHeadSize = llHeadSize;
    this.llSampleTime = llSampleTime;
    this.relativeLayout = relativeLayout;
    this.settingsTitle = settingsTitle;
    this.settingsViewTopBorder = settingsViewTopBorder;
    this.tvAffiliate = tvAffiliate;
    this.tvAffiliateLbl = tvAffiliateLbl;
    this.tvAppVersion = tvAppVersion;
    this.tvDeviceId = tvDeviceId;
    this.tvFaceIndexLbl = tvFaceIndexLbl;
    this.tvHeadSizeLbl = tvHeadSizeLbl;
    this.tvSampleTimeLbl = tvSampleTimeLbl;
    this.tvServerUrlLbl = tvServerUrlLbl;
    this.tvVehicleLbl = tvVehicleLbl;
  }

  /**
   * Returns the root container, which is the exact view that was passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * container; same as calling inflate(inflater, null, false).
   */
  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because LayoutInflater would otherwise return the parent
    // instead of the layout's own root, which bind needs. The parent, when given, still supplies
    // layout parameters for the root.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    // Attaching is done by hand after inflation so the binding still refers to the inflated root;
    // with attachToParent true the caller must pass a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds each required view under rootView by id and returns a binding that holds them. rootView
   * must be a ConstraintLayout, or the casts throw ClassCastException. The lookups run in the
   * fixed order below, and the first one that returns null ends the search.
   */
  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the constructor call and
    // falls through to the exception. id keeps the value from the failed lookup, so the message
    // names exactly that view. Example: if et_server_url_val is absent, the seven earlier lookups
    // succeed, id is left at R.id.et_server_url_val, and the later views are never searched.
    missingId: {
      id = R.id.admin_switch_mode;
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when no view carries the id.
      SwitchMaterial adminSwitchMode = ViewBindings.findChildViewById(rootView, id);
      if (adminSwitchMode == null) {
        break missingId;
      }

      id = R.id.dialog_setting_btn_cancel;
      MaterialButton dialogSettingBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogSettingBtnCancel == null) {
        break missingId;
      }

      id = R.id.dialog_setting_btn_ok;
      MaterialButton dialogSettingBtnOk = ViewBindings.findChildViewById(rootView, id);
      if (dialogSettingBtnOk == null) {
        break missingId;
      }

      id = R.id.dialog_setting_reset_faces;
      MaterialButton dialogSettingResetFaces = ViewBindings.findChildViewById(rootView, id);
      if (dialogSettingResetFaces == null) {
        break missingId;
      }

      id = R.id.et_Face_val;
      EditText etFaceVal = ViewBindings.findChildViewById(rootView, id);
      if (etFaceVal == null) {
        break missingId;
      }

      id = R.id.et_head_size_val;
      EditText etHeadSizeVal = ViewBindings.findChildViewById(rootView, id);
      if (etHeadSizeVal == null) {
        break missingId;
      }

      id = R.id.et_sample_time_val;
      EditText etSampleTimeVal = ViewBindings.findChildViewById(rootView, id);
      if (etSampleTimeVal == null) {
        break missingId;
      }

      id = R.id.et_server_url_val;
      EditText etServerUrlVal = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrlVal == null) {
        break missingId;
      }

      id = R.id.et_vehicle_val;
      EditText etVehicleVal = ViewBindings.findChildViewById(rootView, id);
      if (etVehicleVal == null) {
        break missingId;
      }

      id = R.id.fetch_switch_mode;
      SwitchMaterial fetchSwitchMode = ViewBindings.findChildViewById(rootView, id);
      if (fetchSwitchMode == null) {
        break missingId;
      }

      id = R.id.ll_face_index;
      LinearLayout llFaceIndex = ViewBindings.findChildViewById(rootView, id);
      if (llFaceIndex == null) {
        break missingId;
      }

      id = R.id.ll_head_size;
      LinearLayout llHeadSize = ViewBindings.findChildViewById(rootView, id);
      if (llHeadSize == null) {
        break missingId;
      }

      id = R.id.ll_sample_time;
      LinearLayout llSampleTime = ViewBindings.findChildViewById(rootView, id);
      if (llSampleTime == null) {
        break missingId;
      }

      // The root itself is never matched by findChildViewById, so this field is filled by casting
      // rootView rather than by an id lookup, and it needs no null check.
      ConstraintLayout relativeLayout = (ConstraintLayout) rootView;

      id = R.id.settings_title;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.settings_view_top_border;
      View settingsViewTopBorder = ViewBindings.findChildViewById(rootView, id);
      if (settingsViewTopBorder == null) {
        break missingId;
      }

      id = R.id.tv_affiliate;
      TextView tvAffiliate = ViewBindings.findChildViewById(rootView, id);
      if (tvAffiliate == null) {
        break missingId;
      }

      id = R.id.tv_affiliate_lbl;
      TextView tvAffiliateLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvAffiliateLbl == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_face_index_lbl;
      TextView tvFaceIndexLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceIndexLbl == null) {
        break missingId;
      }

      id = R.id.tv_head_size_lbl;
      TextView tvHeadSizeLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadSizeLbl == null) {
        break missingId;
      }

      id = R.id.tv_sample_time_lbl;
      TextView tvSampleTimeLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvSampleTimeLbl == null) {
        break missingId;
      }

      id = R.id.tv_server_url_lbl;
      TextView tvServerUrlLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvServerUrlLbl == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_lbl;
      TextView tvVehicleLbl = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleLbl == null) {
        break missingId;
      }

      // Reached only when all twenty-four lookups succeeded; the root cast here and the one above
      // give the same object.
      return new DialogSettingsBinding((ConstraintLayout) rootView, adminSwitchMode,
          dialogSettingBtnCancel, dialogSettingBtnOk, dialogSettingResetFaces, etFaceVal,
          etHeadSizeVal, etSampleTimeVal, etServerUrlVal, etVehicleVal, fetchSwitchMode,
          llFaceIndex, llHeadSize, llSampleTime, relativeLayout, settingsTitle,
          settingsViewTopBorder, tvAffiliate, tvAffiliateLbl, tvAppVersion, tvDeviceId,
          tvFaceIndexLbl, tvHeadSizeLbl, tvSampleTimeLbl, tvServerUrlLbl, tvVehicleLbl);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows a
    // readable view name instead of a raw number. The failure surfaces as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
