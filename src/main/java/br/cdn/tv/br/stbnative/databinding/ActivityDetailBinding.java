/*
 * Gives typed, final access to the detail layout's ten child views, so callers need no view
 * lookups of their own. Both inflate forms inflate the layout unattached, add it to the parent if
 * asked, and then hand it to bind. bind looks up each required ID in a fixed order and, at the
 * first absent one, throws an exception naming that ID. As a result, every binding that exists has
 * all of its fields non-null, and it never changes after construction.
 */
package br.cdn.tv.br.stbnative.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.cdn.tv.br.stbnative.R;

/**
 * Binding for R.layout.activity_detail. bind() casts its argument to LinearLayout, so the layout's
 * root view must stay a LinearLayout.
 */
public final class ActivityDetailBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ageRestriction;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView genre;

  @NonNull
  public final ImageView imgBanner;

  @NonNull
  public final TextView movieSize;

  @NonNull
  public final Button playButton;

  @NonNull
  public final TextView releaseYear;

  @NonNull
  public final ImageView returnButton;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, which has already found every argument.
   */
  private ActivityDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageView ageRestriction,
      @NonNull TextView description, @NonNull TextView genre, @NonNull ImageView imgBanner,
      @NonNull TextView movieSize, @NonNull Button playButton, @NonNull TextView releaseYear,
      @NonNull ImageView returnButton, @NonNull Spinner spinner, @NonNull TextView title) {
    this.rootView = rootView;
    this.ageRestriction = ageRestriction;
    this.description = description;
    this.genre = genre;
    this.imgBanner = imgBanner;
    this.movieSize = movieSize;
    this.playButton = playButton;
    this.releaseYear = releaseYear;
    this.returnButton = returnButton;
    this.spinner = spinner;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the layout_ attributes of the root get no LayoutParams, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToParent false; this way the parent only supplies LayoutParams,
    // and bind receives the layout's own root and not the parent that an attaching inflate would
    // return.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    // With a null parent and attachToParent true, this addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it names the missing view.
    int id;
    // Labeled block: a failed lookup breaks out to the error path below, and falling through to
    // the return means all ten views were found.
    missingId: {
      id = R.id.age_restriction;
      // findChildViewById is generic, so a view of another type under this ID fails here with a
      // ClassCastException rather than returning null.
      ImageView ageRestriction = ViewBindings.findChildViewById(rootView, id);
      if (ageRestriction == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.genre;
      TextView genre = ViewBindings.findChildViewById(rootView, id);
      if (genre == null) {
        break missingId;
      }

      id = R.id.img_banner;
      ImageView imgBanner = ViewBindings.findChildViewById(rootView, id);
      if (imgBanner == null) {
        break missingId;
      }

      id = R.id.movie_size;
      TextView movieSize = ViewBindings.findChildViewById(rootView, id);
      if (movieSize == null) {
        break missingId;
      }

      id = R.id.playButton;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.release_year;
      TextView releaseYear = ViewBindings.findChildViewById(rootView, id);
      if (releaseYear == null) {
        break missingId;
      }

      id = R.id.returnButton;
      ImageView returnButton = ViewBindings.findChildViewById(rootView, id);
      if (returnButton == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded.
      return new ActivityDetailBinding((LinearLayout) rootView, ageRestriction, description, genre,
          imgBanner, movieSize, playButton, releaseYear, returnButton, spinner, title);
    }
    // Turns the numeric ID of the failed lookup into its full resource name, such as
    // package:id/genre, for the message; no partial binding is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
