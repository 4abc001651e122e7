/*
 * Narrows the return type of chained request-option calls so that a chain begun on
 * ImageRequestOptions stays that type. Every method forwards its arguments unchanged to the
 * superclass method of the same name and casts the result back. No fields or constructor are
 * declared, so Java supplies a no-argument constructor and the superclass keeps all settings.
 * Being final, the class cannot be narrowed further.
 */
package com.miderex.mangovpn.datasource.img;

import android.graphics.Bitmap;

import f2.c_2;
import f2.d_2;
import f2.g_2;

import h2.j_2;

import o2.l_2;

import x2.f_2;

/**
 * Request options whose chained calls return this type instead of the base options type.
 */
public final class ImageRequestOptions extends f_2 {
    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions e(Class<?> resourceClass) {
        return (ImageRequestOptions) super.e(resourceClass);
    }

    @Override
    public ImageRequestOptions f(j_2 strategy) {
        return (ImageRequestOptions) super.f(strategy);
    }

    @Override
    public ImageRequestOptions h(l_2 strategy) {
        return (ImageRequestOptions) super.h(strategy);
    }

    @Override
    public ImageRequestOptions i(com.bumptech.glide.load.b_2 format) {
        return (ImageRequestOptions) super.i(format);
    }

    @Override
    public ImageRequestOptions U() {
        return (ImageRequestOptions) super.U();
    }

    @Override
    public ImageRequestOptions V() {
        return (ImageRequestOptions) super.V();
    }

    @Override
    public ImageRequestOptions W() {
        return (ImageRequestOptions) super.W();
    }

    @Override
    public ImageRequestOptions X() {
        return (ImageRequestOptions) super.X();
    }

    @Override
    public ImageRequestOptions a0(int width, int height) {
        return (ImageRequestOptions) super.a0(width, height);
    }

    @Override
    public ImageRequestOptions b0(int resourceId) {
        return (ImageRequestOptions) super.b0(resourceId);
    }

    @Override
    public ImageRequestOptions c0(com.bumptech.glide.b_2 priority) {
        return (ImageRequestOptions) super.c0(priority);
    }

    @Override
    public <Y> ImageRequestOptions j0(d_2<Y> option, Y value) {
        return (ImageRequestOptions) super.j0(option, value);
    }

    @Override
    public ImageRequestOptions k0(c_2 signature) {
        return (ImageRequestOptions) super.k0(signature);
    }

    @Override
    public ImageRequestOptions l0(float multiplier) {
        return (ImageRequestOptions) super.l0(multiplier);
    }

    @Override
    public ImageRequestOptions m0(boolean flag) {
        return (ImageRequestOptions) super.m0(flag);
    }

    @Override
    public ImageRequestOptions o0(g_2<Bitmap> transformation) {
        return (ImageRequestOptions) super.o0(transformation);
    }

    @Override
    public ImageRequestOptions s0(boolean flag) {
        return (ImageRequestOptions) super.s0(flag);
    }

    @Override
    public ImageRequestOptions a(x2.a_2<?> options) {
        return (ImageRequestOptions) super.a(options);
    }

    @Override
    public ImageRequestOptions b() {
        return (ImageRequestOptions) super.b();
    }
}
