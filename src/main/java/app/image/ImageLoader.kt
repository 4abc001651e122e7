package app.image

// Glide's entry point (with(view).load(x).into(view)), under the name the callers use.
typealias ImageLoader = com.bumptech.glide.Glide
