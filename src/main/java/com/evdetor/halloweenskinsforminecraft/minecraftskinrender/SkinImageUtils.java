package com.evdetor.halloweenskinsforminecraft.minecraftskinrender;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Tells skin layouts apart and turns a legacy 64x32 skin into the 64x64 layout.
 */
public class SkinImageUtils {

    /**
     * @return true for a legacy 64x32 skin, which has no left arm and left leg of its own
     */
    public static boolean needsConversion(Bitmap skin) {
        return skin.getWidth() == 64 && skin.getHeight() == 32;
    }

    /**
     * @return the 64x64 form of a legacy skin: its top half as it was, and its right arm and right
     * leg mirrored into the places of the left arm and left leg
     */
    public static Bitmap convert(Bitmap legacy) {
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[64 * 32];
        legacy.getPixels(pixels, 0, 64, 0, 0, 64, 32);
        skin.setPixels(pixels, 0, 64, 0, 0, 64, 32);
        mirrorLimb(legacy, skin, 0, 16, 16, 48);  // right leg into the left leg's place
        mirrorLimb(legacy, skin, 40, 16, 32, 48); // right arm into the left arm's place
        return skin;
    }

    /**
     * @return false for a slim-armed skin (three-pixel arms leave the strip at x 54-55,
     * y 20-31 of a 64x64 skin transparent), true otherwise and for a legacy skin
     */
    public static boolean isClassicModel(Bitmap skin) {
        if (skin.getHeight() < 64) {
            return true;
        }
        for (int y = 20; y < 32; y++) {
            for (int x = 54; x < 56; x++) {
                if (Color.alpha(skin.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Copies a 4x12x4 limb's faces from (fromX, fromY) to (toX, toY) as its mirror image: each
    // face flipped, and the outer and inner sides swapped.
    private static void mirrorLimb(Bitmap from, Bitmap to, int fromX, int fromY, int toX, int toY) {
        copyFlipped(from, to, fromX + 4, fromY, toX + 4, toY, 4);           // top
        copyFlipped(from, to, fromX + 8, fromY, toX + 8, toY, 4);           // bottom
        copyFlipped(from, to, fromX, fromY + 4, toX + 8, toY + 4, 12);      // outer side to inner
        copyFlipped(from, to, fromX + 4, fromY + 4, toX + 4, toY + 4, 12);  // front
        copyFlipped(from, to, fromX + 8, fromY + 4, toX, toY + 4, 12);      // inner side to outer
        copyFlipped(from, to, fromX + 12, fromY + 4, toX + 12, toY + 4, 12); // back
    }

    // Copies a face four pixels wide, flipped left to right
    private static void copyFlipped(Bitmap from, Bitmap to, int fromX, int fromY, int toX, int toY, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < 4; x++) {
                to.setPixel(toX + 3 - x, toY + y, from.getPixel(fromX + x, fromY + y));
            }
        }
    }
}
