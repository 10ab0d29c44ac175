/*
 * Links the five views of a topic item to SelectTopicViewHolder's fields by resource id, and
 * clears those links again. bind returns an InnerUnbinder whose constructor does every lookup, and
 * a lookup fails if the view is missing or has the wrong type. unbind nulls the fields and works
 * only once.
 */
package com.velsavan.zennews.controller.adapter;

import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.velsavan.zennews.R;

public class SelectTopicAdapter$SelectTopicViewHolder$$ViewBinder<T extends SelectTopicAdapter.SelectTopicViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends SelectTopicAdapter.SelectTopicViewHolder> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // The quoted field name is used in the error message when the id is not found or the view
      // has the wrong type.
      target.mCvItem = finder.findRequiredViewAsType(source, R.id.select_topic_cv, "field 'mCvItem'", CardView.class);
      target.mIvIcon = finder.findRequiredViewAsType(source, R.id.select_topic_icon, "field 'mIvIcon'", ImageView.class);
      target.mTvName = finder.findRequiredViewAsType(source, R.id.select_topic_text, "field 'mTvName'", TextView.class);
      target.mUnselectedOverlay = finder.findRequiredViewAsType(source, R.id.unselected_overlay, "field 'mUnselectedOverlay'", ImageView.class);
      target.mOverlayLayout = finder.findRequiredViewAsType(source, R.id.selected_topic_overlay, "field 'mOverlayLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // target is set to null at the end of unbind, so a second call stops here with an exception.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mCvItem = null;
      target.mIvIcon = null;
      target.mTvName = null;
      target.mUnselectedOverlay = null;
      target.mOverlayLayout = null;

      this.target = null;
    }
  }
}
