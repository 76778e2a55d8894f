/*
 * Stand-in for androidx.viewbinding.ViewBinding (no registry here serves the viewbinding
 * library): the type every generated view binding implements.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
