/*
 * A drawing toy: each tap, real or from tapRandom, adds a circle whose colour follows the running
 * tap count through the current palette. Each tap also plays a tone, reports the new count through
 * OnTap and redraws. At most 60 circles are kept, dropping the oldest. nextPalette switches
 * palettes and clears the picture, but keeps the tap count, so the colour sequence continues where
 * it left off.
 */
package ch.midaro.lenaxguard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Das Farbenspiel: jeder Tipp malt einen Kreis in einer Farbe der Palette, mit einem Ton. */
final class TapGameView extends View {

    interface OnTap { void tapped(int n); }

    private static final int[][] PALETTES = {
            {0xFF21AD90, 0xFFFFC84A, 0xFFFF7A59, 0xFF4FD1E8, 0xFFB57BFF},
            {0xFFE63946, 0xFFF4A261, 0xFFE9C46A, 0xFF2A9D8F, 0xFF457B9D},
            {0xFF8AC926, 0xFFFFCA3A, 0xFFFF595E, 0xFF1982C4, 0xFF6A4C93}};

    /** A painted circle: x, y and its colour. */
    private static final class Spot {
        final float x, y;
        final int color;
        Spot(float x, float y, int color) { this.x = x; this.y = y; this.color = color; }
    }

    private final List<Spot> spots = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private int palette, taps;
    private OnTap onTap;

    TapGameView(Context c) { super(c); }

    void setOnTap(OnTap t) { onTap = t; }

    /** Die nächste Palette, mit leerem Bild. */
    void nextPalette() {
        // Wraps around: after the third palette comes the first again.
        palette = (palette + 1) % PALETTES.length;
        spots.clear();
        invalidate();
    }

    void tapRandom() {
        // Math.max(1, …) gives a usable range before layout, when the size is still 0, so early
        // calls land near the corner instead of failing.
        tap(rnd.nextFloat() * Math.max(1, getWidth()), rnd.nextFloat() * Math.max(1, getHeight()));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only the first touch of a gesture paints; moves and lifts are ignored, but returning
        // true keeps the gesture coming to this view.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tap(e.getX(), e.getY());
            performClick();
        }
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }

    private void tap(float x, float y) {
        int[] p = PALETTES[palette];
        // Colour index is taps modulo the palette size: the seventh tap (taps = 6) takes colour 1
        // of 5.
        spots.add(new Spot(x, y, p[taps % p.length]));
        // Only the newest 60 circles stay on the picture.
        if (spots.size() > 60) spots.remove(0);
        // The tone rises from left to right.
        Earcons.tap(getWidth() > 0 ? x / getWidth() : 0.5);
        // Counted after the colour is chosen, so the first tap uses colour 0 and the listener
        // receives 1.
        taps++;
        if (onTap != null) onTap.tapped(taps);
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        // Radius is 12% of the shorter side, e.g. 72 px in a 1000×600 view; it is recomputed on
        // every draw, so all circles resize together.
        float r = Math.min(getWidth(), getHeight()) * 0.12f;
        for (Spot s : spots) {
            paint.setColor(s.color);
            c.drawCircle(s.x, s.y, r, paint);
        }
    }
}
