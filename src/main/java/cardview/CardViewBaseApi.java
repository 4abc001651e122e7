/*
 * Card implementation that relies on the view's own elevation and outline clipping instead of a
 * drawn shadow. initialize installs a RoundRectDrawable as the card background. Every other method
 * reaches radius, colour and shadow size through that drawable, so initialize must run before any
 * other call. After each radius change, padding is recalculated from the drawable's radius and
 * shadow size.
 */
package cardview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

public class CardViewBaseApi implements CardViewImpl {
    public CardViewBaseApi() {
    }

    @Override
    public void initStatic() {
    }

    @Override
    public void initialize(CardViewDelegate cardViewDelegate, Context context, ColorStateList colorStateList, float f, float f2, float f3) {
        RoundRectDrawable roundRectDrawable = new RoundRectDrawable(colorStateList, f);
        // The background must be set before setRadius below, because setRadius reads it back
        // through getShadowDrawable.
        cardViewDelegate.setCardBackground(roundRectDrawable);
        View cardView = cardViewDelegate.getCardView();
        // Clipping to the outline keeps child content inside the rounded corners.
        cardView.setClipToOutline(true);
        cardView.setElevation(f2);
        setRadius(cardViewDelegate, f3);
    }

    @Override
    public void setRadius(CardViewDelegate cardViewDelegate, float f) {
        // The drawable receives the delegate's corner-overlap and compat-padding flags along with
        // the radius, and padding is then recomputed to match.
        getShadowDrawable(cardViewDelegate).setRadius(f, cardViewDelegate.getPreventCornerOverlap(), cardViewDelegate.getUseCompatPadding());
        updatePadding(cardViewDelegate);
    }

    @Override
    public float getRadius(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getRadius();
    }

    @Override
    public void setElevation(CardViewDelegate cardViewDelegate, float f) {
        cardViewDelegate.getCardView().setElevation(f);
    }

    @Override
    public float getElevation(CardViewDelegate cardViewDelegate) {
        return cardViewDelegate.getCardView().getElevation();
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardViewDelegate, float f) {
        getShadowDrawable(cardViewDelegate).setMaxElevation(f);
    }

    @Override
    public float getMinWidth(CardViewDelegate cardViewDelegate) {
        // Minimum size is twice the shadow size, one shadow on each side; a shadow size of 6 gives
        // 12.
        return getShadowSize(cardViewDelegate) * 2.0f;
    }

    @Override
    public float getMinHeight(CardViewDelegate cardViewDelegate) {
        return getShadowSize(cardViewDelegate) * 2.0f;
    }

    @Override
    public float getShadowSize(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getShadowSize();
    }

    @Override
    public void refreshPadding(CardViewDelegate cardViewDelegate) {
        // Re-applies the current radius, which recomputes padding from the delegate's current
        // flags.
        setRadius(cardViewDelegate, getRadius(cardViewDelegate));
    }

    @Override
    public void refreshRadius(CardViewDelegate cardViewDelegate) {
        // Re-applies the current radius, so the drawable and padding pick up any change in the
        // delegate's flags.
        setRadius(cardViewDelegate, getRadius(cardViewDelegate));
    }

    @Override
    public void setBackground(CardViewDelegate cardViewDelegate, ColorStateList colorStateList) {
        getShadowDrawable(cardViewDelegate).setColor(colorStateList);
    }

    @Override
    public ColorStateList getBackground(CardViewDelegate cardViewDelegate) {
        return getShadowDrawable(cardViewDelegate).getColor();
    }

    public final RoundRectDrawable getShadowDrawable(CardViewDelegate cardViewDelegate) {
        // Throws ClassCastException if the card background is any other drawable type.
        return (RoundRectDrawable) cardViewDelegate.getCardBackground();
    }

    public void updatePadding(CardViewDelegate cardViewDelegate) {
        // Without corner-overlap prevention the content may run under the corners, so no shadow
        // padding is added.
        if (!cardViewDelegate.getPreventCornerOverlap()) {
            cardViewDelegate.setShadowPadding(0, 0, 0, 0);
            return;
        }
        float radius = getRadius(cardViewDelegate);
        float shadowSize = getShadowSize(cardViewDelegate);
        // Fractional padding rounds up, so 3.2 becomes 4 and content never falls short of the
        // corner; left and right share one value, and top and bottom share the other.
        int iCeil = (int) Math.ceil(RoundRectDrawableWithShadow.calculateHorizontalPadding(radius, shadowSize, cardViewDelegate.getUseCompatPadding()));
        int iCeil2 = (int) Math.ceil(RoundRectDrawableWithShadow.calculateVerticalPadding(radius, shadowSize, cardViewDelegate.getUseCompatPadding()));
        cardViewDelegate.setShadowPadding(iCeil, iCeil2, iCeil, iCeil2);
    }
}
