/*
 * Binds the views of dialog_message_layout, a yes button, an image and a confirmation text, under
 * a LinearLayout root. inflate ends in bind, which checks the three ids in order and throws naming
 * the first one absent, so a returned binding always has every field set.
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

public final class DialogMessageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnYes;

  @NonNull
  public final ImageView roundedImageView;

  @NonNull
  public final TextView txtConfirm;

  /**
   * Reached only from bind, once all three lookups have succeeded.
   */
  private DialogMessageLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button btnYes,
      @NonNull ImageView roundedImageView, @NonNull TextView txtConfirm) {
    this.rootView = rootView;
    this.btnYes = btnYes;
    this.roundedImageView = roundedImageView;
    this.txtConfirm = txtConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMessageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's root rather than parent, and bind
    // then casts that root; an attachToParent of true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_message_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves its id in id and jumps past the return to the throw.
    missingId: {
      id = R.id.btn_yes;
      Button btnYes = ViewBindings.findChildViewById(rootView, id);
      if (btnYes == null) {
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

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogMessageLayoutBinding((LinearLayout) rootView, btnYes, roundedImageView,
          txtConfirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
