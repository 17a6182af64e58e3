/*
 * Holds typed references to the views of the activity_main layout so callers avoid repeated id
 * lookups. A caller either inflates the layout through one of the inflate overloads, which ends in
 * bind, or passes an already inflated root straight to bind. bind resolves all sixteen child views
 * in a fixed order and builds the object only once every one is found. The references are final
 * and set once in the private constructor, so a binding stays tied to the one view tree it was
 * built from, and getRoot returns the ConstraintLayout at its top.
 */
package net.pelvitor.sisitlstudent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.pelvitor.sisitlstudent.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top of the inflated tree, exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnUpdateApk;

  @NonNull
  public final CheckBox cbxIsLoaner;

  /**
   * errorView and webView are two separate WebView instances with their own ids, so swapping the
   * two lookups would bind each reference to the other view.
   */
  @NonNull
  public final WebView errorView;

  @NonNull
  public final ImageView iconMenu;

  @NonNull
  public final ImageView iconMenuClose;

  @NonNull
  public final FrameLayout menu;

  @NonNull
  public final LinearLayout refreshBgd;

  @NonNull
  public final LinearLayout settingsDetailsSection;

  @NonNull
  public final ImageView settingsIcon;

  @NonNull
  public final LinearLayout settingsLayout;

  @NonNull
  public final RelativeLayout thumbnail;

  @NonNull
  public final TextView txtAppEnvironment;

  @NonNull
  public final TextView txtAppVersion;

  @NonNull
  public final TextView txtSettings;

  @NonNull
  public final WebView webView;

  /**
   * Only bind calls this, after it has checked every argument for null, which is what backs the
   * NonNull annotations on the public fields.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnRefresh,
      @NonNull Button btnUpdateApk, @NonNull CheckBox cbxIsLoaner, @NonNull WebView errorView,
      @NonNull ImageView iconMenu, @NonNull ImageView iconMenuClose, @NonNull FrameLayout menu,
      @NonNull LinearLayout refreshBgd, @NonNull LinearLayout settingsDetailsSection,
      @NonNull ImageView settingsIcon, @NonNull LinearLayout settingsLayout,
      @NonNull RelativeLayout thumbnail, @NonNull TextView txtAppEnvironment,
      @NonNull TextView txtAppVersion, @NonNull TextView txtSettings, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.btnUpdateApk = btnUpdateApk;
    this.cbxIsLoaner = cbxIsLoaner;
    this.errorView = errorView;
    this.iconMenu = iconMenu;
    this.iconMenuClose = iconMenuClose;
    this.menu = menu;
    this.refreshBgd = refreshBgd;
    this.settingsDetailsSection = settingsDetailsSection;
    this.settingsIcon = settingsIcon;
    this.settingsLayout = settingsLayout;
    this.thumbnail = thumbnail;
    this.txtAppEnvironment = txtAppEnvironment;
    this.txtAppVersion = txtAppVersion;
    this.txtSettings = txtSettings;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than parent, and bind
    // needs that root; parent, when given, still supplies layout params for it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // If attachToParent is true and parent is null, addView throws NullPointerException, so
    // callers must pass a parent whenever they ask to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup under way, so after a break it names the view that was not found.
    int id;
    // Any failed lookup breaks out of this block to the throw below, so reaching the return means
    // all sixteen views were found.
    missingId: {
      id = R.id.btnRefresh;
      // findChildViewById searches only the children of rootView and their descendants, and a
      // rootView that is not a ViewGroup yields null.
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btn_update_apk;
      Button btnUpdateApk = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateApk == null) {
        break missingId;
      }

      id = R.id.cbx_is_loaner;
      CheckBox cbxIsLoaner = ViewBindings.findChildViewById(rootView, id);
      if (cbxIsLoaner == null) {
        break missingId;
      }

      id = R.id.errorView;
      WebView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.icon_menu;
      ImageView iconMenu = ViewBindings.findChildViewById(rootView, id);
      if (iconMenu == null) {
        break missingId;
      }

      id = R.id.icon_menu_close;
      ImageView iconMenuClose = ViewBindings.findChildViewById(rootView, id);
      if (iconMenuClose == null) {
        break missingId;
      }

      id = R.id.menu;
      FrameLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.refresh_bgd;
      LinearLayout refreshBgd = ViewBindings.findChildViewById(rootView, id);
      if (refreshBgd == null) {
        break missingId;
      }

      id = R.id.settings_details_section;
      LinearLayout settingsDetailsSection = ViewBindings.findChildViewById(rootView, id);
      if (settingsDetailsSection == null) {
        break missingId;
      }

      id = R.id.settings_icon;
      ImageView settingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingsIcon == null) {
        break missingId;
      }

      id = R.id.settings_layout;
      LinearLayout settingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsLayout == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      RelativeLayout thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.txt_app_environment;
      TextView txtAppEnvironment = ViewBindings.findChildViewById(rootView, id);
      if (txtAppEnvironment == null) {
        break missingId;
      }

      id = R.id.txt_app_version;
      TextView txtAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtAppVersion == null) {
        break missingId;
      }

      id = R.id.txt_settings;
      TextView txtSettings = ViewBindings.findChildViewById(rootView, id);
      if (txtSettings == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout, and any other root type throws
      // ClassCastException even when every child is present.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnRefresh, btnUpdateApk,
          cbxIsLoaner, errorView, iconMenu, iconMenuClose, menu, refreshBgd,
          settingsDetailsSection, settingsIcon, settingsLayout, thumbnail, txtAppEnvironment,
          txtAppVersion, txtSettings, webView);
    }
    // Lookups run in declaration order, so only the first absent view is reported. For example,
    // with both menu and webView missing, id still holds R.id.menu and the message names that
    // entry in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails with NullPointerException instead of returning null, so callers never get a
    // half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
