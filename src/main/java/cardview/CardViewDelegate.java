/*
 * Contract a card view implements so that the card implementations can read its flags and
 * background and push back padding and minimum size.
 */
package cardview;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface CardViewDelegate {
    Drawable getCardBackground();

    View getCardView();

    boolean getPreventCornerOverlap();

    boolean getUseCompatPadding();

    void setCardBackground(Drawable drawable);

    void setMinWidthHeight(int width, int height);

    void setShadowPadding(int left, int top, int right, int bottom);
}
