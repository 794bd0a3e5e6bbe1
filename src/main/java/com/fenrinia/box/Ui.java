/*
 * Builds the app's views in code and styles them with shared colours and dp-based sizes. Factory
 * methods create TextViews, layouts, rounded and gradient backgrounds, pills and buttons.
 * clickable wraps whatever background a view already has in a ripple, so it must run after the
 * background is set. window and statusBar set up system bar colours, and on API 35+ they also
 * inset the content view. Waves is a drawable that paints a pastel gradient with wave shapes,
 * either as a rounded banner or as a full-width backdrop.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared styling helpers and colour constants for the whole UI layer. */
final class Ui {
    static final int INK = Color.rgb(16, 17, 34), MUTED = Color.rgb(101, 106, 125),
    PURPLE = Color.rgb(119, 78, 255), LINE = Color.rgb(232, 229, 247);

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 2.75, 9dp gives 24.75 +
     * .5, which truncates to 25.
     */
    static int d(Context c, float v) { return (int) (v * c.getResources().getDisplayMetrics().density + .5f); }

    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setIncludeFontPadding(false); t.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The extra line spacing is a fixed 2dp, added on top of the font's normal line height.
        t.setLineSpacing(d(c, 2), 1f);
        return t;
    }

    static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }

    /**
     * Baseline alignment is turned off, so children of mixed heights are only centred vertically
     * and not shifted to line up text baselines.
     */
    static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); l.setBaselineAligned(false); return l; }

    static void pad(View v, int l, int t, int r, int b) { v.setPadding(d(v.getContext(), l), d(v.getContext(), t), d(v.getContext(), r), d(v.getContext(), b)); }

    /**
     * Non-negative sizes are dp and get converted. Negative values pass through as MATCH_PARENT
     * (-1) and WRAP_CONTENT (-2).
     */
    static LinearLayout.LayoutParams lp(Context c, int w, int h) {
        return new LinearLayout.LayoutParams(w >= 0 ? d(c, w) : w, h >= 0 ? d(c, h) : h);
    }

    static GradientDrawable shape(int color, float radius, Context c) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color); shape.setCornerRadius(d(c, radius));
        return shape;
    }

    static GradientDrawable gradient(Context c, int from, int to, float radius) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { from, to });
        shape.setCornerRadius(d(c, radius));
        return shape;
    }

    static void round(View v, int color, float radius) {
        v.setBackground(shape(color, radius, v.getContext()));
        // Clipping to the outline makes children follow the rounded corners of the background.
        v.setClipToOutline(true);
    }

    /**
     * Puts a ripple over the current background and keeps that background as the ripple's content.
     * If there is none, a transparent rounded shape fills in. The white rounded mask limits the
     * ripple to a rounded area, and the ripple colour is a translucent purple. Any background set
     * after this call replaces the ripple.
     */
    static void clickable(View v, Runnable action) {
        Drawable normal = v.getBackground();
        if (normal == null) normal = shape(Color.TRANSPARENT, 14, v.getContext());
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x267950FF), normal, shape(Color.WHITE, 16, v.getContext())));
        v.setOnClickListener(x -> action.run());
        v.setFocusable(true);
    }

    static void gap(LinearLayout parent, int height) {
        // The spacer is 1dp wide and only its height matters in a vertical parent.
        parent.addView(new View(parent.getContext()), lp(parent.getContext(), 1, height));
    }

    static LinearLayout card(Context c) {
        // A vertical container on near-opaque white with 18dp corners and 12dp padding on every
        // side.
        LinearLayout l = col(c); round(l, 0xF9FFFFFF, 18); pad(l, 12, 12, 12, 12); return l;
    }

    /**
     * Adds child at full width and content height, with 9dp below it to separate stacked sections.
     */
    static void section(LinearLayout parent, View child) {
        LinearLayout.LayoutParams p = lp(parent.getContext(), -1, -2);
        p.bottomMargin = d(parent.getContext(), 9); parent.addView(child, p);
    }

    static void title(LinearLayout parent, String title, String actionText, Runnable action) {
        Context c = parent.getContext();
        LinearLayout r = row(c);
        // The title takes weight 1 with zero width, so it fills the space left over and pushes the
        // optional action text to the right edge.
        r.addView(text(c, title, 16, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        if (actionText != null) {
            TextView actionView = text(c, actionText, 11, MUTED, false);
            pad(actionView, 6, 5, 0, 5); r.addView(actionView);
            // Without an action the text is added but does not respond to clicks.
            if (action != null) clickable(actionView, action);
        }
        r.setMinimumHeight(d(c, 25)); parent.addView(r, lp(c, -1, -2));
    }

    static ImageView image(Context c, int resource, int width, int height) {
        ImageView image = new ImageView(c);
        image.setImageResource(resource); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(lp(c, width, height));
        return image;
    }

    /**
     * Active pills get white bold text on a purple gradient. Inactive ones get purple text on
     * translucent white, both with 24dp corners.
     */
    static TextView pill(Context c, String label, boolean active) {
        TextView pill = text(c, label, 12, active ? Color.WHITE : PURPLE, active);
        pad(pill, 12, 8, 12, 8); pill.setGravity(Gravity.CENTER);
        pill.setBackground(active ? gradient(c, 0xFFAA88FF, 0xFF7049FF, 24) : shape(0xEEFFFFFF, 24, c));
        return pill;
    }

    /**
     * A leading marker character picks an icon and is stripped from the label, so "▷ 开始" shows a
     * play icon next to "开始". Any other label is shown unchanged with no icon.
     */
    static TextView button(Context c, String label, boolean primary, Runnable action) {
        String icon = null;
        if (label.startsWith("▧")) { icon = "image"; label = label.substring(1).trim(); }
        else if (label.startsWith("◎")) { icon = "camera"; label = label.substring(1).trim(); }
        else if (label.startsWith("▷")) { icon = "play"; label = label.substring(1).trim(); }
        TextView button = text(c, label, 16, primary ? Color.WHITE : PURPLE, true);
        button.setGravity(Gravity.CENTER);
        if (icon != null) {
            IconView glyph = new IconView(c, icon, primary ? Color.WHITE : PURPLE, false);
            int size = d(c, 21);
            // The glyph view is never attached to a parent, so layout() gives it the 21dp size it
            // needs before it can draw.
            glyph.layout(0, 0, size, size);
            Drawable marker = new Drawable() {
                public void draw(Canvas canvas) {
                    int save = canvas.save();
                    // Moves the canvas to the drawable's bounds so the glyph draws where the
                    // TextView placed the compound drawable.
                    canvas.translate(getBounds().left, getBounds().top);
                    glyph.draw(canvas);
                    canvas.restoreToCount(save);
                }
                public void setAlpha(int alpha) {}
                public void setColorFilter(ColorFilter filter) {}
                public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            // setCompoundDrawables uses the bounds as given, so they must be set here to make the
            // icon show at 21dp.
            marker.setBounds(0, 0, size, size);
            button.setCompoundDrawables(marker, null, null, null);
            button.setCompoundDrawablePadding(d(c, 8));
            pad(button, 16, 0, 16, 0);
        }
        button.setMinHeight(d(c, 44));
        if (primary) button.setBackground(gradient(c, 0xFFAB8AFF, 0xFF6845FF, 24));
        else {
            GradientDrawable b = shape(0x33FFFFFF, 24, c);
            b.setStroke(d(c, 1), 0xFFCCC1FF); button.setBackground(b);
        }
        // clickable runs last, so the ripple wraps the gradient or stroked background set just
        // above.
        clickable(button, action);
        return button;
    }

    /* On API 35+ pad the content view by the system bar, cutout and IME insets. */
    static void window(Activity activity) {
        // On API 35+ the window is drawn edge to edge, so the content view pads itself by the
        // bars, the cutout and the keyboard. Returning CONSUMED stops the same insets from
        // reaching its children a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View content = activity.findViewById(android.R.id.content);
            content.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                Insets inset = windowInsets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                return WindowInsets.CONSUMED;
            });
            // Asks for insets right away so the padding applies without waiting for the next
            // layout pass.
            content.requestApplyInsets();
        }
        statusBar(activity, Color.WHITE);
        // On releases below O_MR1 the light navigation-bar flag below is not set, so a dark bar
        // keeps the default light icons visible.
        activity.getWindow().setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 ? 0xFF272136 : Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    static void statusBar(Activity activity, int color) {
        // On API 35+ the status bar is drawn over the content view. Colouring that view's
        // background fills the area under the bar, inside the top padding added by window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) activity.findViewById(android.R.id.content).setBackgroundColor(color);
        else activity.getWindow().setStatusBarColor(color);
    }

    /**
     * banner selects a rounded, clipped card with one wave along the bottom. Otherwise it draws an
     * unclipped backdrop with two waves in the top-right corner.
     */
    static class Waves extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final boolean banner;
        Waves(boolean banner) { this.banner = banner; }

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width(), height = bounds.height();
            int save = canvas.save();
            if (banner) {
                Path clip = new Path();
                // The corner radius is 3.7% of the width, so a 1000px banner gets 37px corners.
                clip.addRoundRect(new RectF(bounds), width * .037f, width * .037f, Path.Direction.CW);
                canvas.clipPath(clip);
            }
            // In backdrop mode the gradient ends at 0.7 × width vertically and CLAMP extends the
            // last colour below that. The wave coordinates also scale only with width, so the
            // shapes keep their proportions whatever the height.
            paint.setShader(new LinearGradient(0, 0, width, banner ? height : width * .7f,
                banner ? new int[] { 0xFFE4DCFF, 0xFFEBE6FF, 0xFFCFC6FF }
                : new int[] { 0xFFF7F5FF, 0xFFECE7FF, 0xFFF5F3FF }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            // The shader is cleared so the solid wave colours set next take effect. The paint is
            // reused across draws, so its state has to be reset.
            paint.setShader(null);
            Path path = new Path();
            if (banner) {
                path.moveTo(width * .34f, height);
                path.cubicTo(width * .65f, height * .35f, width * .81f, height * 1.15f, width, height * .62f);
                path.lineTo(width, height); path.close();
                paint.setColor(0x358D75FF); canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width * .0012f);
                paint.setColor(0xAAFFFFFF); canvas.drawPath(path, paint);
                // Switching back to FILL leaves the shared paint ready for the next draw call.
                paint.setStyle(Paint.Style.FILL);
            } else {
                path.moveTo(width * .53f, 0); path.cubicTo(width * .77f, width * .04f, width * .72f, width * .19f, width, width * .14f);
                path.lineTo(width, 0); path.close();
                paint.setColor(0x268F76F7); canvas.drawPath(path, paint);
                path.reset(); path.moveTo(width * .50f, width * .29f);
                path.cubicTo(width * .81f, width * .17f, width * .77f, width * .06f, width, width * .10f);
                path.lineTo(width, width * .28f); path.close();
                paint.setColor(0x147C69FF); canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width * .001f);
                paint.setColor(0xBBFFFFFF); canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restoreToCount(save);
        }
        /**
         * Alpha and colour filters are ignored; the drawable always paints with its fixed colours.
         */
        public void setAlpha(int alpha) {}
        public void setColorFilter(ColorFilter filter) {}
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
