package image

// Glide loads the pictures and icons (the feedback pictures, the share apps).
typealias ImageLoader = com.bumptech.glide.Glide
