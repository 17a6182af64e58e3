/*
 * Binds five child views of the dialog_apk_installation_message layout to typed fields: two
 * buttons, an inner LinearLayout, an image and a text view. It uses the same path as the other
 * bindings, where inflate ends in bind and bind throws, naming the first absent id. Unlike the
 * others it keeps two LinearLayouts: the private root is the layout's top view returned by
 * getRoot, and the public rootView is a child found by the id rootView.
 */
package net.pelvitor.sisitlstudent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.pelvitor.sisitlstudent.R;

public final class DialogApkInstallationMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final Button btnInstall;

  @NonNull
  public final Button btnSkip;

  /**
   * A child with the id rootView, separate from the top view held in root, so code that wants the
   * whole dialog view should use getRoot.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView roundedImageView;

  @NonNull
  public final TextView txtConfirm;

  private DialogApkInstallationMessageBinding(@NonNull LinearLayout root, @NonNull Button btnInstall,
      @NonNull Button btnSkip, @NonNull LinearLayout rootView, @NonNull ImageView roundedImageView,
      @NonNull TextView txtConfirm) {
    this.root = root;
    this.btnInstall = btnInstall;
    this.btnSkip = btnSkip;
    this.rootView = rootView;
    this.roundedImageView = roundedImageView;
    this.txtConfirm = txtConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogApkInstallationMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogApkInstallationMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the returned view is the layout root, not parent; if attachToParent is true,
    // parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.dialog_apk_installation_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogApkInstallationMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_install;
      Button btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.btn_skip;
      Button btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.rootView;
      // The trailing underscore avoids a clash with the parameter rootView; this local is the
      // child, while the parameter becomes the top view.
      LinearLayout rootView_ = ViewBindings.findChildViewById(rootView, id);
      if (rootView_ == null) {
        break missingId;
      }

      id = R.id.roundedImageView;
      ImageView roundedImageView = ViewBindings.findChildViewById(rootView, id);
      if (roundedImageView == null) {
        break missingId;
      }

      id = R.id.txt_confirm;
      TextView txtConfirm = ViewBindings.findChildViewById(rootView, id);
      if (txtConfirm == null) {
        break missingId;
      }

      return new DialogApkInstallationMessageBinding((LinearLayout) rootView, btnInstall, btnSkip,
          rootView_, roundedImageView, txtConfirm);
    }
    // Only the first absent view in lookup order is named, so btn_install is reported before
    // btn_skip when both are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
