/*
 * Copies the nine views of WebActivity's layout into the activity's fields and later clears them.
 * bind hands the work to InnerUnbinder, whose constructor looks up each view by id through the
 * Finder in the given source and stores it on the target. The returned Unbinder's unbind nulls
 * those same fields and drops its reference to the target, so it can succeed only once per bind.
 */
package com.velsavan.zennews.view.activity;

import android.support.design.widget.FloatingActionButton;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.velsavan.zennews.R;

public class WebActivity$$ViewBinder<T extends WebActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // Lookups happen inside the constructor, so every field is filled by the time bind returns.
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends WebActivity> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup requires the view to exist and match the given type; a missing or mistyped
      // view makes ButterKnife throw, and the quoted field text is what its error message names.
      target.contentWebView = finder.findRequiredViewAsType(source, R.id.content_webview, "field 'contentWebView'", WebView.class);
      target.parsedLayout = finder.findRequiredViewAsType(source, R.id.content_parsed_layout, "field 'parsedLayout'", ScrollView.class);
      target.descriptionTextview = finder.findRequiredViewAsType(source, R.id.content_parsed_description_textview, "field 'descriptionTextview'", TextView.class);
      target.parsedImageview = finder.findRequiredViewAsType(source, R.id.content_parsed_imageview, "field 'parsedImageview'", ImageView.class);
      target.parsedTitleTextview = finder.findRequiredViewAsType(source, R.id.content_parsed_title_textview, "field 'parsedTitleTextview'", TextView.class);
      target.authorTextview = finder.findRequiredViewAsType(source, R.id.content_parsed_author_textview, "field 'authorTextview'", TextView.class);
      target.dateTextView = finder.findRequiredViewAsType(source, R.id.content_parsed_date_textview, "field 'dateTextView'", TextView.class);
      target.parsedBodyTextview = finder.findRequiredViewAsType(source, R.id.content_parsed_body_textview, "field 'parsedBodyTextview'", TextView.class);
      target.fastLoadButton = finder.findRequiredViewAsType(source, R.id.fast_load_button, "field 'fastLoadButton'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind finds target already null and throws instead of silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.contentWebView = null;
      target.parsedLayout = null;
      target.descriptionTextview = null;
      target.parsedImageview = null;
      target.parsedTitleTextview = null;
      target.authorTextview = null;
      target.dateTextView = null;
      target.parsedBodyTextview = null;
      target.fastLoadButton = null;

      this.target = null;
    }
  }
}
