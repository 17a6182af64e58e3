// Stand-in for androidx.viewbinding (not served by any registry reachable here): only the member
// that this app calls.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: holds the views of one layout, below its root view. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
