/*
 * Extension that hands any source Glide accepts to this ImageView, layering optional settings onto
 * one request before starting it.
 */
@file:JvmName("UtilKt")

package com.elvivan.livewallpaper.framework

import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.TransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions

fun ImageView.load(
    obj: Any?,
    options: RequestOptions? = null,
    listener: RequestListener<Drawable>? = null,
    transitionOptions: TransitionOptions<*, in Drawable>? = null
) {
    val requestBuilder = Glide.with(this).load(obj)
    // Each null argument is skipped, leaving Glide's defaults for that setting.
    if (options != null) {
        requestBuilder.apply(options)
    }
    if (listener != null) {
        requestBuilder.listener(listener)
    }
    if (transitionOptions != null) {
        requestBuilder.transition(transitionOptions)
    }
    // Starts the load; Glide replaces any earlier request targeting this view.
    requestBuilder.into(this)
}
