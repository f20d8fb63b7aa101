/*
 * Stand-in for AndroidX's ViewBinding (an AAR): what every view binding gives, its root view.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
