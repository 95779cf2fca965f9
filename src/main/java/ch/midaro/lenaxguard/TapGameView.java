package ch.midaro.lenaxguard;

import android.content.Context;
import android.view.View;

// PLACEHOLDER (issue 6)
final class TapGameView extends View {
    interface OnTap { void tapped(int n); }
    TapGameView(Context c) { super(c); }
    void setOnTap(OnTap t) {}
    void nextPalette() {}
    void tapRandom() {}
}
