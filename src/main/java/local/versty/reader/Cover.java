/*
 * Draws a decorative book cover as vector art: a gradient backdrop, a disc, two layered ridges and
 * a stroked curve with an inset border. The slug picks one of two color pairs, and the view is
 * hidden from accessibility services.
 */
package local.versty.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class Cover extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int sky;
    private final int valley;

    Cover(Context context, String slug) {
        super(context);
        // Uses the parity of the slug's hash, which also works for negative hashes: a hashCode of
        // 7 or -3 selects the first values below.
        boolean second = (slug.hashCode() & 1) != 0;
        sky = second ? 0xFF648984 : 0xFF665342;
        valley = second ? 0xFF1B3433 : 0xFF242E29;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Maps a fixed 100 by 136 unit space onto the view, so all coordinates below are
        // independent of size; other aspect ratios stretch the art.
        canvas.scale(getWidth() / 100f, getHeight() / 136f);
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, 100, 136), 8, 8, Path.Direction.CW);
        canvas.clipPath(clip);

        // The gradient runs from sky to valley along the line from (34,0) to (66,136), and the
        // shader is cleared afterwards so later fills use plain colors.
        paint.setShader(new LinearGradient(34, 0, 66, 136, sky, valley, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 100, 136, paint);
        paint.setShader(null);

        paint.setColor(0xFFEED0A1);
        canvas.drawCircle(65, 39, 13, paint);

        polygon(canvas, 0xFF54716B, 0,101, 22,67, 34,78, 52,51, 76,87, 90,65, 100,80, 100,136, 0,136);
        // Drawn after the first ridge, so it covers that ridge's lower part in the valley color.
        polygon(canvas, valley, 0,101, 24,87, 34,93, 48,77, 73,107, 87,93, 100,102, 100,136, 0,136);

        paint.setColor(0xB8EDD4A8);
        paint.setStrokeWidth(0.95f);
        // The shared paint switches to stroke for the curve and border and is set back to fill
        // before returning, since the next draw reuses it.
        paint.setStyle(Paint.Style.STROKE);
        Path calligraphy = new Path();
        calligraphy.moveTo(45, 80);
        calligraphy.cubicTo(65, 102, 18, 108, 44, 115);
        calligraphy.cubicTo(63, 121, 70, 125, 66, 136);
        canvas.drawPath(calligraphy, paint);
        canvas.drawRoundRect(5, 5, 95, 131, 5, 5, paint);
        paint.setStyle(Paint.Style.FILL);
        // Restores the canvas, undoing both the scale and the rounded clip.
        canvas.restore();
    }

    /**
     * Takes x,y pairs and expects an even count: the first pair starts the path, each later pair
     * adds a line, and the shape is closed back to the start.
     */
    private void polygon(Canvas canvas, int color, float... points) {
        Path shape = new Path();
        shape.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            shape.lineTo(points[index], points[index + 1]);
        }
        shape.close();
        paint.setColor(color);
        canvas.drawPath(shape, paint);
    }
}
