/*
 * Ties the views of the vod_activity layout to typed fields for a screen with a navigation bar,
 * three text buttons, a content container, a logo and a background view. inflate adds the layout's
 * views into a caller-supplied parent and then binds against that parent. bind finds seven child
 * views by ID in order and returns a binding only when all are present. Otherwise it throws naming
 * the first missing ID.
 */
package br.cdn.tv.br.stbnative.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.cdn.tv.br.stbnative.R;

public final class VodActivityBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View backgroundView;

  @NonNull
  public final BrowseFrameLayout blfNavBar;

  @NonNull
  public final TextView btnHome;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final TextView btnTv;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ImageView customerLogo;

  private VodActivityBinding(@NonNull View rootView, @NonNull View backgroundView,
      @NonNull BrowseFrameLayout blfNavBar, @NonNull TextView btnHome, @NonNull TextView btnSearch,
      @NonNull TextView btnTv, @NonNull FrameLayout container, @NonNull ImageView customerLogo) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.blfNavBar = blfNavBar;
    this.btnHome = btnHome;
    this.btnSearch = btnSearch;
    this.btnTv = btnTv;
    this.container = container;
    this.customerLogo = customerLogo;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static VodActivityBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at runtime, so this check makes a null parent fail with the message
    // "parent" before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent. bind then runs on parent
    // itself, so getRoot returns the caller's parent, not a new view. Calling this twice on one
    // parent adds a second copy of the views.
    inflater.inflate(R.layout.vod_activity, parent);
    return bind(parent);
  }

  @NonNull
  public static VodActivityBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so when the block is left early it holds the ID of
    // the view that could not be found.
    missingId: {
      id = R.id.backgroundView;
      // findChildViewById searches only the descendants of rootView, never rootView itself, so
      // every required view must sit below the root.
      View backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.blfNavBar;
      BrowseFrameLayout blfNavBar = ViewBindings.findChildViewById(rootView, id);
      if (blfNavBar == null) {
        break missingId;
      }

      id = R.id.btn_home;
      TextView btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btn_search;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_tv;
      TextView btnTv = ViewBindings.findChildViewById(rootView, id);
      if (btnTv == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.customer_logo;
      ImageView customerLogo = ViewBindings.findChildViewById(rootView, id);
      if (customerLogo == null) {
        break missingId;
      }

      // rootView is kept with its declared View type and no cast, so any view type can serve as
      // the root of this binding.
      return new VodActivityBinding(rootView, backgroundView, blfNavBar, btnHome, btnSearch, btnTv,
          container, customerLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
