/*
 * Makes Glide available in the image package as GlideApp.
 */
package image

typealias GlideApp = com.bumptech.glide.Glide
