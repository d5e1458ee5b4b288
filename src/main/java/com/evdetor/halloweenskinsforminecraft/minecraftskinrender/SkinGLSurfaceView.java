package com.evdetor.halloweenskinsforminecraft.minecraftskinrender;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The skin viewer's GL view: shows its SkinRenderer, and a finger dragged across it turns the model.
 */
public class SkinGLSurfaceView extends GLSurfaceView {

    // Degrees the model turns for each density-independent pixel of a drag
    private static final float DEGREES_PER_DP = 0.5f;

    private SkinRenderer renderer;
    private float density = 1f;
    private float previousX;
    private float previousY;

    public SkinGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachRenderer(SkinRenderer renderer, float density) {
        this.renderer = renderer;
        this.density = density;
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_MOVE && renderer != null) {
            float degreesPerPixel = DEGREES_PER_DP / density;
            renderer.model.rotateBy((y - previousY) * degreesPerPixel, (x - previousX) * degreesPerPixel);
            requestRender();
        }
        previousX = x;
        previousY = y;
        return true;
    }
}
