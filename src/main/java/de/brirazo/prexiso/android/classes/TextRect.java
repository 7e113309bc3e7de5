package de.brirazo.prexiso.android.classes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Lays a text out in lines for a box: prepare breaks and wraps it, draw paints it.
 */
public class TextRect {
    private final Paint paint;
    private final ArrayList<String> lines = new ArrayList<String>();
    private float lineHeight;
    private float ascent;

    public TextRect(Paint paint) {
        this.paint = paint;
    }

    /**
     * Breaks the text at its line breaks and wraps words to maxWidth; a word wider than that keeps
     * a line of its own. Only the lines that fit in maxHeight are kept. Returns their box centred
     * on (x, y).
     */
    public RectF prepare(String text, int maxWidth, int maxHeight, int x, int y) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        ascent = metrics.ascent;
        lineHeight = metrics.descent - metrics.ascent;
        lines.clear();
        int maxLines = (int) (maxHeight / lineHeight);
        for (String paragraph : text.split("\n", -1)) {
            String line = null;
            for (String word : paragraph.split(" ")) {
                if (line != null && paint.measureText(line + " " + word) > maxWidth) {
                    lines.add(line);
                    line = word;
                } else {
                    line = line == null ? word : line + " " + word;
                }
            }
            lines.add(line);
        }
        while (lines.size() > maxLines) {
            lines.remove(lines.size() - 1);
        }
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        float height = lines.size() * lineHeight;
        return new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
    }

    /**
     * Paints the prepared lines with their box's top-left corner at (left, top).
     */
    public void draw(Canvas canvas, float left, float top) {
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), left, top - ascent + i * lineHeight, paint);
        }
    }
}
