/*
 * Card implementation that draws its own shadow with RoundRectDrawableWithShadow instead of
 * relying on view elevation. initStatic installs a corner painter shared by every
 * RoundRectDrawableWithShadow. initialize creates the drawable, sets it as the card background and
 * derives padding from it. Elevation maps to the drawable's shadow size. Changes to radius, max
 * shadow size and compat padding all end in updatePadding, which copies the drawable's padding and
 * minimum size onto the delegate.
 */
package cardview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class CardViewJellybeanApi implements CardViewImpl {
    /**
     * Reused for every corner arc, so drawing does not allocate a RectF on each draw.
     */
    public final RectF tempBounds = new RectF();

    public CardViewJellybeanApi() {
    }

    @Override
    public void initStatic() {
        // Assigned to a static field, so it affects every shadow drawable, not only cards set up
        // by this object.
        RoundRectDrawableWithShadow.cornerPainter = new RoundRectDrawableWithShadow.CornerPainter() {
            @Override
            public void draw(Canvas canvas, RectF rectF, float f, Paint paint) {
                // fWidth and fHeight are the straight distances between corner centres; for a
                // 100×50 rect with radius 8 they are 83 and 33.
                float f2 = f * 2.0f;
                float fWidth = rectF.width() - f2 - 1.0f;
                float fHeight = rectF.height() - f2 - 1.0f;
                // Below radius 1 no corners are drawn, and the middle band alone fills the rect.
                if (f >= 1.0f) {
                    // Half a pixel is added so that neighbouring arcs and strips overlap with no
                    // gaps; a radius of 8 gives wedges of radius 8.5.
                    float f3 = f + 0.5f;
                    CardViewJellybeanApi.this.tempBounds.set(-f3, -f3, f3, f3);
                    int iSave = canvas.save();
                    canvas.translate(rectF.left + f3, rectF.top + f3);
                    // Each arc sweeps from 180° to 270°, the top-left quarter. After each move
                    // along the edge and 90° turn, the same arc lands on the next corner
                    // clockwise.
                    canvas.drawArc(CardViewJellybeanApi.this.tempBounds, 180.0f, 90.0f, true, paint);
                    canvas.translate(fWidth, 0.0f);
                    canvas.rotate(90.0f);
                    canvas.drawArc(CardViewJellybeanApi.this.tempBounds, 180.0f, 90.0f, true, paint);
                    canvas.translate(fHeight, 0.0f);
                    canvas.rotate(90.0f);
                    canvas.drawArc(CardViewJellybeanApi.this.tempBounds, 180.0f, 90.0f, true, paint);
                    canvas.translate(fWidth, 0.0f);
                    canvas.rotate(90.0f);
                    canvas.drawArc(CardViewJellybeanApi.this.tempBounds, 180.0f, 90.0f, true, paint);
                    canvas.restoreToCount(iSave);
                    // The top and bottom strips fill the space between the corner wedges and reach
                    // 1 pixel into them at each end.
                    canvas.drawRect((rectF.left + f3) - 1.0f, rectF.top, (rectF.right - f3) + 1.0f, rectF.top + f3, paint);
                    canvas.drawRect((rectF.left + f3) - 1.0f, rectF.bottom - f3, (rectF.right - f3) + 1.0f, rectF.bottom, paint);
                }
                // The middle band spans the full width from top plus radius to bottom minus
                // radius, covering everything the corners and strips leave out.
                canvas.drawRect(rectF.left, rectF.top + f, rectF.right, rectF.bottom - f, paint);
            }
        };
    }

    @Override
    public void initialize(CardViewDelegate cardViewDelegate, Context context, ColorStateList colorStateList, float f, float f2, float f3) {
        RoundRectDrawableWithShadow roundRectDrawableWithShadowCreateBackground = createBackground(context, colorStateList, f, f2, f3);
        // Compat padding is set on the drawable before it becomes the background, so the first
        // updatePadding already includes it.
        roundRectDrawableWithShadowCreateBackground.setAddPaddingForCorners(cardViewDelegate.getUseCompatPadding());
        cardViewDelegate.setCardBackground(roundRectDrawableWithShadowCreateBackground);
        updatePadding(cardViewDelegate);
    }

    @Override
    public void setRadius(CardViewDelegate cardViewDelegate, float f) {
        getShadowDrawable(cardViewDelegate).setCornerRadius(f);
        updatePadding(cardViewDelegate);
    }

    @Override
    public float getRadius(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getCornerRadius();
    }

    @Override
    public void setElevation(CardViewDelegate cardViewDelegate, float f) {
        // Here elevation changes only the drawable's shadow size; the view's own elevation is left
        // alone.
        getShadowDrawable(cardViewDelegate).setShadowSize(f);
    }

    @Override
    public float getElevation(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getShadowSize();
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardViewDelegate, float f) {
        getShadowDrawable(cardViewDelegate).setMaxShadowSize(f);
        updatePadding(cardViewDelegate);
    }

    @Override
    public float getMinWidth(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getMinWidth();
    }

    @Override
    public float getMinHeight(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getMinHeight();
    }

    @Override
    public float getShadowSize(CardViewDelegate cardViewDelegate) {
        // The reported shadow size is the maximum shadow size, not the current one.
        return getShadowDrawable(cardViewDelegate).getMaxShadowSize();
    }

    @Override
    public void setBackground(CardViewDelegate cardViewDelegate, ColorStateList colorStateList) {
        getShadowDrawable(cardViewDelegate).setColor(colorStateList);
    }

    @Override
    public ColorStateList getBackground(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getColor();
    }

    public final RoundRectDrawableWithShadow createBackground(Context context, ColorStateList colorStateList, float f, float f2, float f3) {
        return new RoundRectDrawableWithShadow(context.getResources(), colorStateList, f, f2, f3);
    }

    public final RoundRectDrawableWithShadow getShadowDrawable(CardViewDelegate cardViewDelegate) {
        return (RoundRectDrawableWithShadow) cardViewDelegate.getCardBackground();
    }

    public void updatePadding(CardViewDelegate cardViewDelegate) {
        Rect rect = new Rect();
        // getPadding fills the rect from the drawable's shadow and corner settings.
        getShadowDrawable(cardViewDelegate).getPadding(rect);
        cardViewDelegate.setMinWidthHeight((int) Math.ceil(getMinHeight(cardViewDelegate)), (int) Math.ceil(getMinWidth(cardViewDelegate)));
        cardViewDelegate.setShadowPadding(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void refreshPadding(CardViewDelegate cardViewDelegate) {
        // Copies the current compat-padding flag into the drawable before recomputing padding, so
        // a toggled flag takes effect.
        getShadowDrawable(cardViewDelegate).setAddPaddingForCorners(cardViewDelegate.getUseCompatPadding());
        updatePadding(cardViewDelegate);
    }

    @Override
    public void refreshRadius(CardViewDelegate cardViewDelegate) {
    }
}
