/*
 * Stand-in for androidx.databinding.DataBindingUtil (no registry here serves the data binding
 * runtime): sets an activity's layout and returns that layout's binding class
 * (<package>.databinding.<LayoutName>Binding, bound through its static bind(View)).
 */
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

public final class DataBindingUtil {
    private DataBindingUtil() {}

    @SuppressWarnings("unchecked")
    public static <T extends ViewBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // "pkg:layout/activity_detail" -> pkg.databinding.ActivityDetailBinding
        String[] name = activity.getResources().getResourceName(layoutId).split(":layout/");
        StringBuilder className = new StringBuilder(name[0]).append(".databinding.");
        for (String part : name[1].split("_")) {
            className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        className.append("Binding");
        try {
            // The class is found by name through its static bind(View), not through the data
            // binding library's generated mapper.
            return (T) Class.forName(className.toString())
                    .getMethod("bind", View.class)
                    .invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding for layout " + name[1], e);
        }
    }
}
