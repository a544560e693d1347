/*
 * Decodes the launcher mipmap once, at construction, and stretches it over whatever bounds it is
 * given, with bitmap filtering for scaling.
 */
package o;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.mc777.id.lucky.R;

/** Draws the launcher image into the given bounds. */
public class LogoRenderer {

    final Bitmap bitmap;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public LogoRenderer(Context context) {
        // decodeResource returns null for a resource it cannot decode as a bitmap, and draw then
        // paints nothing.
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }

    void draw(Canvas canvas, Rect bounds) {
        if (bitmap != null) {
            // A null source rect takes the whole bitmap and scales it to the bounds without
            // keeping its aspect ratio.
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }
}
