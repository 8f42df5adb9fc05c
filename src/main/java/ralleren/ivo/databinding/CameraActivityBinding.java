/*
 * Binds the views of the camera_activity layout to typed final fields, so callers can reach them
 * without their own id lookups. Callers get an instance from inflate, which inflates the layout
 * and hands its root to bind, or from bind directly with a root they have already inflated. bind
 * looks up sixteen child views by id and builds the object only when every one is found; otherwise
 * it throws a NullPointerException naming the first missing id. The root is cast to
 * RelativeLayout, so the layout's top element must be one.
 */
package ralleren.ivo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralleren.ivo.ui.GraphicOverlay;

import ralleren.ivo.R;

public final class CameraActivityBinding implements ViewBinding {
  /**
   * Holds the same view that was passed to bind, cast to RelativeLayout; getRoot returns it
   * unchanged.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final EditText etEyeValue;

  @NonNull
  public final EditText etHeadValue;

  @NonNull
  public final FrameLayout flQrcBorder;

  /**
   * Typed as the app's own GraphicOverlay, so the view under graphic_overlayQRC must be that class
   * or a subclass, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final GraphicOverlay graphicOverlayQRC;

  @NonNull
  public final ImageView ivFace1;

  @NonNull
  public final ImageView ivFace2;

  @NonNull
  public final ImageView ivFace3;

  @NonNull
  public final LinearLayout llEyeMovement;

  @NonNull
  public final LinearLayout llFaces;

  @NonNull
  public final LinearLayout llHeadAdjustment;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout rlActivateAdmin;

  @NonNull
  public final RelativeLayout rlAddRider;

  @NonNull
  public final TextView tvFetchRiderFaces;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so bind is the only way in, and bind calls this only after all sixteen lookups have
   * returned non-null views.
   */
  private CameraActivityBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout container,
      @NonNull EditText etEyeValue, @NonNull EditText etHeadValue, @NonNull FrameLayout flQrcBorder,
      @NonNull GraphicOverlay graphicOverlayQRC, @NonNull ImageView ivFace1,
      @NonNull ImageView ivFace2, @NonNull ImageView ivFace3, @NonNull LinearLayout llEyeMovement,
      @NonNull LinearLayout llFaces, @NonNull LinearLayout llHeadAdjustment,
      @NonNull ProgressBar progressBar, @NonNull RelativeLayout rlActivateAdmin,
      @NonNull RelativeLayout rlAddRider, @NonNull TextView tvFetchRiderFaces,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.container = container;
    this.etEyeValue = etEyeValue;
    this.etHeadValue = etHeadValue;
    this.flQrcBorder = flQrcBorder;
    this.graphicOverlayQRC = graphicOverlayQRC;
    this.ivFace1 = ivFace1;
    this.ivFace2 = ivFace2;
    this.ivFace3 = ivFace3;
    this.llEyeMovement = llEyeMovement;
    this.llFaces = llFaces;
    this.llHeadAdjustment = llHeadAdjustment;
    this.progressBar = progressBar;
    this.rlActivateAdmin = rlActivateAdmin;
    this.rlAddRider = rlAddRider;
    this.tvFetchRiderFaces = tvFetchRiderFaces;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root's layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the returned view is the layout's own root
    // rather than the parent. Passing the parent still lets the inflater build matching layout
    // parameters before the view is added by hand below.
    View root = inflater.inflate(R.layout.camera_activity, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraActivityBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    // Each failed check breaks out of this labeled block with id still holding the id just tried,
    // which skips the return and falls through to the error path.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et_eye_value;
      EditText etEyeValue = ViewBindings.findChildViewById(rootView, id);
      if (etEyeValue == null) {
        break missingId;
      }

      id = R.id.et_head_value;
      EditText etHeadValue = ViewBindings.findChildViewById(rootView, id);
      if (etHeadValue == null) {
        break missingId;
      }

      id = R.id.fl_qrc_border;
      FrameLayout flQrcBorder = ViewBindings.findChildViewById(rootView, id);
      if (flQrcBorder == null) {
        break missingId;
      }

      id = R.id.graphic_overlayQRC;
      GraphicOverlay graphicOverlayQRC = ViewBindings.findChildViewById(rootView, id);
      if (graphicOverlayQRC == null) {
        break missingId;
      }

      id = R.id.iv_face1;
      ImageView ivFace1 = ViewBindings.findChildViewById(rootView, id);
      if (ivFace1 == null) {
        break missingId;
      }

      id = R.id.iv_face2;
      ImageView ivFace2 = ViewBindings.findChildViewById(rootView, id);
      if (ivFace2 == null) {
        break missingId;
      }

      id = R.id.iv_face3;
      ImageView ivFace3 = ViewBindings.findChildViewById(rootView, id);
      if (ivFace3 == null) {
        break missingId;
      }

      id = R.id.ll_eye_movement;
      LinearLayout llEyeMovement = ViewBindings.findChildViewById(rootView, id);
      if (llEyeMovement == null) {
        break missingId;
      }

      id = R.id.ll_faces;
      LinearLayout llFaces = ViewBindings.findChildViewById(rootView, id);
      if (llFaces == null) {
        break missingId;
      }

      id = R.id.ll_head_adjustment;
      LinearLayout llHeadAdjustment = ViewBindings.findChildViewById(rootView, id);
      if (llHeadAdjustment == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rl_activate_admin;
      RelativeLayout rlActivateAdmin = ViewBindings.findChildViewById(rootView, id);
      if (rlActivateAdmin == null) {
        break missingId;
      }

      id = R.id.rl_add_rider;
      RelativeLayout rlAddRider = ViewBindings.findChildViewById(rootView, id);
      if (rlAddRider == null) {
        break missingId;
      }

      id = R.id.tv_fetch_rider_faces;
      TextView tvFetchRiderFaces = ViewBindings.findChildViewById(rootView, id);
      if (tvFetchRiderFaces == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast assumes the layout's root is a
      // RelativeLayout.
      return new CameraActivityBinding((RelativeLayout) rootView, container, etEyeValue, etHeadValue,
          flQrcBorder, graphicOverlayQRC, ivFace1, ivFace2, ivFace3, llEyeMovement, llFaces,
          llHeadAdjustment, progressBar, rlActivateAdmin, rlAddRider, tvFetchRiderFaces, tvStatus);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full name, for
    // example ralleren.ivo:id/tv_status, so the message names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
