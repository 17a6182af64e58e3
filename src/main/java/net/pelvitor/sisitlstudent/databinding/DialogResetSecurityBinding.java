/*
 * Binds the dialog_reset_security layout onto final fields under a LinearLayout root: cancel and
 * ok buttons, an image, confirmation and invalid-message texts, and username and password edit
 * fields. inflate passes the layout root to bind, which looks up the seven ids in order. If any id
 * is absent, bind aborts with a NullPointerException naming it, so a returned binding always holds
 * all seven views. The binding only holds view references and reads none of the entered text
 * itself.
 */
package net.pelvitor.sisitlstudent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.pelvitor.sisitlstudent.R;

public final class DialogResetSecurityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final ImageView roundedImageView;

  @NonNull
  public final TextView txtConfirm;

  /**
   * A TextView separate from txtConfirm, resolved by its own id.
   */
  @NonNull
  public final TextView txtInvalid;

  /**
   * txtPassword and txtUsername are EditText fields, so the generic lookup is cast to EditText,
   * and a view of another class under either id would throw ClassCastException at the assignment
   * in bind.
   */
  @NonNull
  public final EditText txtPassword;

  @NonNull
  public final EditText txtUsername;

  private DialogResetSecurityBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnOk, @NonNull ImageView roundedImageView, @NonNull TextView txtConfirm,
      @NonNull TextView txtInvalid, @NonNull EditText txtPassword, @NonNull EditText txtUsername) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.roundedImageView = roundedImageView;
    this.txtConfirm = txtConfirm;
    this.txtInvalid = txtInvalid;
    this.txtPassword = txtPassword;
    this.txtUsername = txtUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogResetSecurityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogResetSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the returned view is the layout's own root; if attachToParent is true and parent
    // is null, addView throws.
    View root = inflater.inflate(R.layout.dialog_reset_security, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogResetSecurityBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so the throw after this block names the view that
    // caused the break.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      Button btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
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

      id = R.id.txt_invalid;
      TextView txtInvalid = ViewBindings.findChildViewById(rootView, id);
      if (txtInvalid == null) {
        break missingId;
      }

      id = R.id.txt_password;
      EditText txtPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtPassword == null) {
        break missingId;
      }

      id = R.id.txt_username;
      EditText txtUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtUsername == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout root is a LinearLayout.
      return new DialogResetSecurityBinding((LinearLayout) rootView, btnCancel, btnOk,
          roundedImageView, txtConfirm, txtInvalid, txtPassword, txtUsername);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
