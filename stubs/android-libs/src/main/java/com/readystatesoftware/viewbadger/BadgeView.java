// Stand-in for the android-viewbadger library (com.readystatesoftware.viewbadger), written for
// this project: a small text badge drawn over the top-right corner of its target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    /**
     * Moves the target into a new FrameLayout that takes its place (same index and layout
     * params) in the target's parent, with the badge on top of it. The badge starts hidden.
     */
    public BadgeView(Context context, View target) {
        super(context);
        int padding = (int) (5 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setBadgeBackgroundColor(Color.parseColor("#CCFF0000"));
        setVisibility(GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, params);
        container.addView(target);
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Whether the badge itself is showing, whatever its parents are doing.
     */
    @Override
    public boolean isShown() {
        return getVisibility() == VISIBLE;
    }

    public void setBadgeBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackground(background);
    }
}
