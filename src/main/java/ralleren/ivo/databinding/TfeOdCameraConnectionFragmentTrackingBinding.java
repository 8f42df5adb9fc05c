/*
 * Binds the camera tracking layout, whose root is a FrameLayout containing an AutoFitTextureView,
 * and exposes that view as the texture field. Both inflate overloads funnel into bind, which
 * builds a binding only when the texture child is found.
 */
package ralleren.ivo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralleren.ivo.ui.customview.AutoFitTextureView;

import ralleren.ivo.R;

public final class TfeOdCameraConnectionFragmentTrackingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AutoFitTextureView texture;

  private TfeOdCameraConnectionFragmentTrackingBinding(@NonNull FrameLayout rootView,
      @NonNull AutoFitTextureView texture) {
    this.rootView = rootView;
    this.texture = texture;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TfeOdCameraConnectionFragmentTrackingBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TfeOdCameraConnectionFragmentTrackingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the layout's own root, not the parent, comes back and reaches
    // bind; attaching is done afterwards by hand.
    View root = inflater.inflate(R.layout.tfe_od_camera_connection_fragment_tracking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TfeOdCameraConnectionFragmentTrackingBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block to the exception below, with id still set to
    // R.id.texture. Otherwise the root, which must be a FrameLayout for the cast to succeed, is
    // wrapped together with the texture view.
    missingId: {
      id = R.id.texture;
      AutoFitTextureView texture = ViewBindings.findChildViewById(rootView, id);
      if (texture == null) {
        break missingId;
      }

      return new TfeOdCameraConnectionFragmentTrackingBinding((FrameLayout) rootView, texture);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
