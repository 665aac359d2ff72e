/*
 * Describes a native ad layout through an immutable binder of a layout id and view ids, assembled
 * by its Builder. Each setter swaps the held binder for a copy that changes one id, then returns
 * the builder so calls can be chained.
 */
package com.telriro.ads.native_ad

import android.content.Context
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * A native ad layout and the ids of its asset views; an id of 0 means the layout has no such view.
 */
data class PhNativeAdViewBinder(
    @LayoutRes val layoutResourceId: Int = 0,
    @IdRes val titleTextViewId: Int = 0,
    @IdRes val bodyTextViewId: Int = 0,
    @IdRes val advertiserId: Int = 0,
    @IdRes val iconImageViewId: Int = 0,
    @IdRes val mediaViewId: Int = 0,
    @IdRes val optionsContainerId: Int = 0,
    @IdRes val ratingBarId: Int = 0,
    @IdRes val callToActionButtonId: Int = 0,
) {
    class Builder(context: Context) {
        /**
         * Every id starts at 0, so an id that is never set means the layout has no such view.
         */
        private var binder = PhNativeAdViewBinder()

        fun setLayoutResourceId(@LayoutRes id: Int) = apply { binder = binder.copy(layoutResourceId = id) }

        fun setTitleTextViewId(@IdRes id: Int) = apply { binder = binder.copy(titleTextViewId = id) }

        fun setBodyTextViewId(@IdRes id: Int) = apply { binder = binder.copy(bodyTextViewId = id) }

        fun setIconImageViewId(@IdRes id: Int) = apply { binder = binder.copy(iconImageViewId = id) }

        fun setMediaViewId(@IdRes id: Int) = apply { binder = binder.copy(mediaViewId = id) }

        fun setRatingBarViewId(@IdRes id: Int) = apply { binder = binder.copy(ratingBarId = id) }

        fun setCallToActionButtonId(@IdRes id: Int) = apply { binder = binder.copy(callToActionButtonId = id) }

        /**
         * Returns the binder as it stands now. A later setter makes a new copy, so further calls
         * never change a binder that was already returned.
         */
        fun build() = binder
    }
}
