/*
 * Adds one tagged `TakuAdSlot` to a vertical layout at full width with wrapped height and 12-unit
 * margins above and below.
 */
package com.fenrinia.box;

import android.content.Context;
import android.widget.LinearLayout;

final class GameAdSlots {
    static void add(Context context, LinearLayout parent, String tag, boolean wide) {
        TakuAdSlot slot = new TakuAdSlot(context, wide); slot.setTag(tag);
        LinearLayout.LayoutParams params = Ui.lp(context, -1, -2); params.topMargin = params.bottomMargin = Ui.d(context, 12);
        parent.addView(slot, params);
    }
}
