/*
 * Adapts LogoRenderer to Drawable. Drawing, alpha and the color filter all go to the renderer's
 * bitmap and shared Paint, so every drawable built on one renderer changes together.
 */
package o;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** The welcome view's logo. */
public class LogoDrawable extends Drawable {

    private final LogoRenderer renderer;

    public LogoDrawable(LogoRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas) {
        renderer.draw(canvas, getBounds());
    }

    @Override
    public void setAlpha(int alpha) {
        renderer.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        renderer.paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the bitmap can have transparent pixels and setAlpha can
        // lower its opacity.
        return PixelFormat.TRANSLUCENT;
    }
}
