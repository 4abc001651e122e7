/*
 * Narrows the return type of a chained image-request builder so that each overridden call keeps
 * the chain typed as ImageRequestBuilder. Every method forwards its arguments unchanged to a
 * superclass method and casts the result back. The class adds no fields, so the superclass holds
 * all request settings. Three methods expose superclass calls under readable names instead of
 * overriding them, so a typed chain must use those names.
 */
package com.miderex.mangovpn.datasource.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import b2.c_2;
import b2.g_2;

import com.bumptech.glide.d_2;

import h2.j_2;

import o2.l_2;

import x2.e_2;

/**
 * Request builder whose chained calls return this type instead of the base builder type.
 */
public class ImageRequestBuilder<TranscodeType> extends d_2<TranscodeType> {
    /**
     * The arguments pass straight to the superclass constructor; the subclass declares no fields,
     * so nothing else needs setting up.
     */
    public ImageRequestBuilder(c_2 glide, g_2 requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> t0(e_2<TranscodeType> requestListener) {
        // As with every override here, the cast succeeds only when the superclass returns an
        // instance of this class at runtime. Otherwise a ClassCastException is thrown on this line
        // rather than later in the chain.
        return (ImageRequestBuilder<TranscodeType>) super.t0(requestListener);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> a(x2.a_2<?> options) {
        return (ImageRequestBuilder<TranscodeType>) super.a(options);
    }

    /**
     * This wraps c() under a new name rather than overriding it. Calling c() directly still yields
     * the superclass's declared type and breaks a typed chain.
     */
    public ImageRequestBuilder<TranscodeType> cloneBuilder() {
        return (ImageRequestBuilder<TranscodeType>) super.c();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // The covariant return lets copies made through clone() keep the narrowed type without a
        // cast at the call site.
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> e(Class<?> resourceClass) {
        return (ImageRequestBuilder<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> f(j_2 strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.f(strategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> h(l_2 strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.h(strategy);
    }

    /**
     * This delegates to K0, not t0. Both take the same listener type but are distinct superclass
     * calls, so swapping them changes which superclass code runs.
     */
    public ImageRequestBuilder<TranscodeType> withListener(e_2<TranscodeType> requestListener) {
        return (ImageRequestBuilder<TranscodeType>) super.K0(requestListener);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> L0(Drawable drawable) {
        return (ImageRequestBuilder<TranscodeType>) super.L0(drawable);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> M0(Object model) {
        return (ImageRequestBuilder<TranscodeType>) super.M0(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> N0(String model) {
        return (ImageRequestBuilder<TranscodeType>) super.N0(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> V() {
        return (ImageRequestBuilder<TranscodeType>) super.V();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> W() {
        return (ImageRequestBuilder<TranscodeType>) super.W();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> X() {
        return (ImageRequestBuilder<TranscodeType>) super.X();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> a0(int width, int height) {
        // Width and height pass through exactly as given; no range check happens here.
        return (ImageRequestBuilder<TranscodeType>) super.a0(width, height);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> b0(int resourceId) {
        return (ImageRequestBuilder<TranscodeType>) super.b0(resourceId);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> c0(com.bumptech.glide.b_2 priority) {
        return (ImageRequestBuilder<TranscodeType>) super.c0(priority);
    }

    @Override
    public <Y> ImageRequestBuilder<TranscodeType> j0(f2.d_2<Y> option, Y value) {
        return (ImageRequestBuilder<TranscodeType>) super.j0(option, value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> k0(f2.c_2 signature) {
        return (ImageRequestBuilder<TranscodeType>) super.k0(signature);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> l0(float multiplier) {
        return (ImageRequestBuilder<TranscodeType>) super.l0(multiplier);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> m0(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.m0(flag);
    }

    /**
     * This exposes n0 under a readable name. Like withListener, it is a new method rather than an
     * override, so calling n0 itself still returns the base type.
     */
    public ImageRequestBuilder<TranscodeType> placeholderRes(int resourceId) {
        return (ImageRequestBuilder<TranscodeType>) super.n0(resourceId);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> o0(f2.g_2<Bitmap> transformation) {
        return (ImageRequestBuilder<TranscodeType>) super.o0(transformation);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> s0(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.s0(flag);
    }
}
