/*
 * Ties the views of the item_view_watching layout to typed fields so callers reach them without
 * repeated ID lookups. Both inflate overloads produce a root view and pass it to bind. bind looks
 * up four child views by ID in a fixed order and builds the binding only if every one is present.
 * If any is absent, it throws with that view's resource name.
 */
package br.cdn.tv.br.stbnative.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.cdn.tv.br.stbnative.R;

public final class ItemViewWatchingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout currentTime;

  @NonNull
  public final LinearLayout imageBackground;

  @NonNull
  public final ImageView posterImage;

  @NonNull
  public final TextView vodWatchingName;

  private ItemViewWatchingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout currentTime, @NonNull LinearLayout imageBackground,
      @NonNull ImageView posterImage, @NonNull TextView vodWatchingName) {
    this.rootView = rootView;
    this.currentTime = currentTime;
    this.imageBackground = imageBackground;
    this.posterImage = posterImage;
    this.vodWatchingName = vodWatchingName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemViewWatchingBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the inflated root gets no layout params from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemViewWatchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the view is added by hand below instead. The parent's layout
    // params are still applied whenever parent is non-null. When attachToParent is true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_view_watching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemViewWatchingBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so breaking out leaves id naming the first
    // view not found, and the exception below reports that view's name.
    missingId: {
      id = R.id.currentTime;
      LinearLayout currentTime = ViewBindings.findChildViewById(rootView, id);
      if (currentTime == null) {
        break missingId;
      }

      id = R.id.imageBackground;
      LinearLayout imageBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageBackground == null) {
        break missingId;
      }

      id = R.id.poster_image;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      id = R.id.vodWatchingName;
      TextView vodWatchingName = ViewBindings.findChildViewById(rootView, id);
      if (vodWatchingName == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout; any other view type throws
      // ClassCastException here.
      return new ItemViewWatchingBinding((LinearLayout) rootView, currentTime, imageBackground,
          posterImage, vodWatchingName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
