/*
 * Checks that IconView.tileResource maps known tool kinds to drawable tiles and returns 0 for a
 * kind that has none.
 */
package com.fenrinia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconViewTest {
    @Test public void tilesExistOnlyForTheirKinds() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(context.getDrawable(IconView.tileResource("ocr")));
        assertEquals(R.drawable.tile_qr, IconView.tileResource("qr"));
        // 0 is never a valid resource id, so callers can test for it to tell that no tile exists.
        assertEquals(0, IconView.tileResource("dice"));
    }
}
