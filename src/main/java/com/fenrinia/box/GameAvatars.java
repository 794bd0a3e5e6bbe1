/*
 * Gives an image view a randomly chosen avatar, cropped to fill, from a numbered set loaded by
 * `LegacyImages`.
 */
package com.fenrinia.box;

import android.widget.ImageView;

import java.security.SecureRandom;

final class GameAvatars {
    static void bind(ImageView avatar) {
        // `nextInt(155)` gives 0–154, so the index ranges over 1–155, and indices from 130 up name
        // `.gif` files.
        int index = 1 + new SecureRandom().nextInt(155);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = "img%20(" + index + ")" + (index >= 130 ? ".gif" : ".jpeg");
        LegacyImages.load(avatar, "https://static.avatars.example/Box/Avatar/" + path);
    }
}
