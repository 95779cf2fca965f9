/*
 * Supplies what the child sees and hears: each factory method pairs a drawable with a short German
 * sentence in a Scene, picture turns the drawable into a square, rounded ImageView, Speaker reads
 * the sentence aloud, and Pie draws a clock face filled by the share of time left. Speaker keeps
 * its own state: text passed in before the engine is ready is held back and spoken once
 * initialisation succeeds, and after close every further say is ignored.
 */
package ch.midaro.lenaxguard;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

/** The pictures and sounds for our kid. Nothing but pictures and gentle German. */
final class KidArt {

    /**
     * Only static members are used, so the class cannot be instantiated.
     */
    private KidArt() {}

    /** One screen: a big picture plus what is spoken aloud. */
    static final class Scene {
        /**
         * A drawable resource id, later handed to ImageView.setImageResource by picture.
         */
        final int image;
        final String say;

        Scene(int image, String say) {
            this.image = image;
            this.say = say;
        }
    }

    /**
     * Shares its drawable with siteBlocked; only the spoken sentence differs.
     */
    static Scene blocked() {
        return new Scene(R.drawable.kid_blocked,
                "Stopp. Diese App ist zu. Frag Mama oder Papa.");
    }

    static Scene timeUp() {
        return new Scene(R.drawable.kid_timeup,
                "Die Zeit ist um. Morgen geht es weiter.");
    }

    static Scene bedtime() {
        return new Scene(R.drawable.kid_bedtime, "Jetzt ist Schlafenszeit. Gute Nacht.");
    }

    static Scene settings() {
        return new Scene(R.drawable.kid_settings, "Das dürfen nur Mama oder Papa.");
    }

    static Scene waiting() {
        return new Scene(R.drawable.kid_wait,
                "Ich habe Mama oder Papa gefragt. Wir warten auf die Antwort.");
    }

    static Scene denied() {
        return new Scene(R.drawable.kid_denied, "Mama oder Papa haben nein gesagt.");
    }

    static Scene yes() {
        return new Scene(R.drawable.kid_yes, "Juhu, du darfst!");
    }

    static Scene siteWarn() {
        return new Scene(R.drawable.kid_warn,
                "Achtung. Diese Seite ist vielleicht nicht gut für dich.");
    }

    static Scene siteBlocked() {
        return new Scene(R.drawable.kid_blocked,
                "Stopp. Diese Seite ist zu. Frag Mama oder Papa.");
    }

    /** The picture: big, rounded, never larger than {@code maxPx}. */
    static ImageView picture(Activity activity, int image, int sizeDp, int maxPx) {
        ImageView view = new ImageView(activity);
        view.setImageResource(image);
        // CENTER_CROP fills the whole square and cuts off what overflows, so wide or tall pictures
        // still leave no empty bands.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setAdjustViewBounds(true);
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(activity, 28));
        box.setColor(Color.rgb(29, 58, 72));
        view.setBackground(box);
        // Without outline clipping only the background would have rounded corners while the
        // picture's square corners stuck out over it.
        view.setClipToOutline(true);
        // Density-scaled size capped by maxPx, used for both sides so the view is always square;
        // e.g. 300 dp at density 3 is 900 px, and with maxPx 700 the view becomes 700 by 700.
        int size = Math.min(dp(activity, sizeDp), maxPx);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return view;
    }

    static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel: 28 dp at density 2.75 gives 77 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Reads the scene text aloud in German. */
    static final class Speaker {
        /**
         * Set to null by close; say and the init callback both check for null, so nothing reaches
         * the engine after shutdown.
         */
        private TextToSpeech tts;
        /**
         * Becomes true only after successful init with German available; until then say stores its
         * text instead of speaking.
         */
        private boolean ready;
        /**
         * Holds only the most recent text; an earlier unspoken one is overwritten.
         */
        private String pending;

        Speaker(Activity activity) {
            // The listener runs later, after the field is assigned; it checks for null because
            // close may already have run.
            tts = new TextToSpeech(activity.getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS || tts == null) {
                    return;
                }
                // If German data is missing or unsupported, ready stays false and every later say
                // only replaces the pending text.
                int lang = tts.setLanguage(Locale.GERMAN);
                ready = lang != TextToSpeech.LANG_MISSING_DATA
                        && lang != TextToSpeech.LANG_NOT_SUPPORTED;
                tts.setSpeechRate(0.9f);
                // Since ready is now true, this say speaks directly instead of storing the text
                // again.
                if (ready && pending != null) {
                    say(pending);
                    pending = null;
                }
            });
        }

        void say(String text) {
            if (tts == null) {
                return;
            }
            if (!ready) {
                // The engine may take a moment; keep the latest text.
                pending = text;
                return;
            }
            // QUEUE_FLUSH cuts off any sentence still playing, so a new scene is never delayed
            // behind the old one.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kid");
        }

        /**
         * Repeated calls do nothing because the first one nulls the engine.
         */
        void close() {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        }
    }

    /**
     * A pie clock showing at a glance how much is left.
     * {@code fraction} is the share of time still left.
     */
    static final class Pie extends Drawable {

        /**
         * Taken as is without clamping; 0 draws no wedge and both hands point to twelve, 1 fills
         * the whole dial.
         */
        private final float fraction;
        private final int fill;
        private final int sizePx;
        /**
         * One Paint reused for every part, so draw sets style and colour again before each shape.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pie(float fraction, int fill, int sizePx) {
            this.fraction = fraction;
            this.fill = fill;
            this.sizePx = sizePx;
        }

        @Override
        public int getIntrinsicWidth() {
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float diameter = Math.min(bounds.width(), bounds.height());
            // The oval is inset by the stroke on every side so the rim is not clipped; bounds of
            // 200 px give a stroke of 14 and an oval 172 px wide.
            float stroke = diameter * 0.07f;
            float radius = diameter / 2f;
            RectF circle = new RectF(bounds.centerX() - radius + stroke,
                    bounds.centerY() - radius + stroke,
                    bounds.centerX() + radius - stroke,
                    bounds.centerY() + radius - stroke);

            // Dial.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawOval(circle, paint);

            // Pie piece for the time still left; start at twelve o'clock.
            paint.setColor(fill);
            // Sweep runs clockwise from -90 degrees; fraction 0.25 sweeps 90 degrees to three
            // o'clock, and useCenter closes it into a wedge.
            canvas.drawArc(circle, -90f, 360f * fraction, true, paint);

            // Rim and hands.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.rgb(25, 45, 67));
            canvas.drawOval(circle, paint);

            paint.setStrokeCap(Paint.Cap.ROUND);
            float cx = circle.centerX();
            float cy = circle.centerY();
            // Hands reach 78 percent of the inner radius so they stay inside the rim.
            float len = circle.width() / 2f * 0.78f;
            // One hand at twelve, the other at the end of the pie piece.
            canvas.drawLine(cx, cy, cx, cy - len, paint);
            // Same angle as the wedge's end: fraction 0.25 gives 0 radians, pointing right, and
            // since canvas y grows downwards larger fractions turn clockwise.
            double rad = Math.toRadians(-90 + 360 * fraction);
            canvas.drawLine(cx, cy,
                    (float) (cx + len * Math.cos(rad)),
                    (float) (cy + len * Math.sin(rad)), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because everything outside the circle stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
