/*
 * Tests SkinImageUtils on small solid-color skins and checks that a drag on SkinGLSurfaceView
 * turns the model. Bitmaps 64 pixels high use the current skin layout, and bitmaps 32 pixels high
 * are legacy skins. convert should turn a legacy skin into the 64-high layout. needsConversion and
 * isClassicModel should tell legacy, classic and slim skins apart.
 */
package com.evdetor.halloweenskinsforminecraft.minecraftskinrender;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evdetor.halloweenkinsforminecraft.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SkinRenderTest {

    /**
     * A 64-wide ARGB_8888 bitmap filled with one color.
     */
    private static Bitmap skin(int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aLegacySkinGetsItsRightLimbsMirroredIntoTheLeftLimbs() {
        Bitmap legacy = skin(32, Color.GRAY);
        legacy.setPixel(0, 20, Color.RED);     // right leg, outer side
        legacy.setPixel(4, 20, Color.GREEN);   // right leg, front
        legacy.setPixel(8, 20, Color.BLUE);    // right leg, inner side
        legacy.setPixel(44, 25, Color.YELLOW); // right arm, front
        legacy.setPixel(3, 3, Color.CYAN);     // head

        Bitmap skin = SkinImageUtils.convert(legacy);

        // The upper half is kept as it was. The right leg and right arm are copied 32 rows lower
        // into the left limbs' area, so row 20 becomes 52 and row 25 becomes 57, with each face
        // flipped. For example, leg columns 0, 4 and 8 land at 27, 23 and 19, and arm column 44
        // lands at 39. Column 36 takes the gray from column 47.
        assertEquals(64, skin.getHeight());
        assertEquals(Color.CYAN, skin.getPixel(3, 3));
        assertEquals(Color.RED, skin.getPixel(0, 20));
        assertEquals(Color.RED, skin.getPixel(27, 52));   // left leg, outer side
        assertEquals(Color.GREEN, skin.getPixel(23, 52)); // left leg, front, flipped
        assertEquals(Color.BLUE, skin.getPixel(19, 52));  // left leg, inner side
        assertEquals(Color.YELLOW, skin.getPixel(39, 57)); // left arm, front, flipped
        assertEquals(Color.GRAY, skin.getPixel(36, 57));
        // Areas that nothing is copied into stay transparent.
        assertEquals(0, Color.alpha(skin.getPixel(0, 60)));
    }

    @Test
    public void classicSlimAndLegacySkinsAreToldApart() {
        Bitmap classic = skin(64, Color.RED);
        Bitmap slim = skin(64, Color.RED);
        // Clearing columns 54 and 55 over rows 20 to 31 is enough for isClassicModel to report a
        // slim skin.
        for (int y = 20; y < 32; y++) {
            slim.setPixel(54, y, Color.TRANSPARENT);
            slim.setPixel(55, y, Color.TRANSPARENT);
        }
        Bitmap legacy = skin(32, Color.RED);

        assertTrue(SkinImageUtils.needsConversion(legacy));
        assertFalse(SkinImageUtils.needsConversion(classic));
        assertTrue(SkinImageUtils.isClassicModel(classic));
        assertFalse(SkinImageUtils.isClassicModel(slim));
        // A legacy skin counts as classic.
        assertTrue(SkinImageUtils.isClassicModel(legacy));
    }

    @Test
    public void aDragAcrossTheViewTurnsTheModel() {
        SkinGLSurfaceView view = new SkinGLSurfaceView(RuntimeEnvironment.getApplication(), null);
        SkinRenderer renderer = new SkinRenderer(RuntimeEnvironment.getApplication(), R.raw.nullskin, false);
        view.attachRenderer(renderer, 2f);
        long now = SystemClock.uptimeMillis();

        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 160f, 80f, 0));

        // The drag moves 60 px right and 20 px up, giving 15 degrees about Y and -5 about X. That
        // is one degree per 4 px, with the 2f factor passed to attachRenderer.
        assertEquals(15f, renderer.model.rotationY, 0.001f);
        assertEquals(-5f, renderer.model.rotationX, 0.001f);
    }
}
