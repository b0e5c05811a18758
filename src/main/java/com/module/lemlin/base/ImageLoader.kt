/*
 * Glide loaders for image views. Each passes src, such as a URL or file path, to a Glide request
 * tied to the view and loads it into that view. The loaders differ only in their transform:
 * centre-inside, circle crop, centre crop with rounded corners, or centre crop. The top-level
 * wrappers call the extensions for callers that pass the view as an argument, and their JVM names
 * end in Of because each would otherwise compile to the same static signature as its extension.
 */
package com.module.lemlin.base

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Glide loaders for URLs and local file paths, called as extensions and as top-level functions.
 */
fun ImageView.loadCenterImage(src: Any?) {
    Glide.with(this).load(src).centerInside().into(this)
}

@JvmName("loadCenterImageOf")
fun loadCenterImage(imageView: ImageView, src: Any?) = imageView.loadCenterImage(src)

fun ImageView.loadCircleImage(src: Any?) {
    Glide.with(this).load(src).circleCrop().into(this)
}

@JvmName("loadCircleImageOf")
fun loadCircleImage(imageView: ImageView, src: Any?) = imageView.loadCircleImage(src)

fun ImageView.loadRoundImage(src: Any?, radius: Int) {
    // RoundedCorners takes only a positive radius, so 0 or -5 becomes 1, and the centre crop runs
    // before the corners are rounded.
    Glide.with(this).load(src).transform(CenterCrop(), RoundedCorners(radius.coerceAtLeast(1))).into(this)
}

fun ImageView.loadCropImage(src: Any?) {
    Glide.with(this).load(src).centerCrop().into(this)
}
