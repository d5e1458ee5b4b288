package com.bumptech.glide.pool;

/**
 * Keeps whether a pooled object is in the pool (recycled) or handed out; FactoryPools sets it
 * on each acquire and release.
 */
public class StateVerifier {

    private volatile boolean isRecycled;

    public void setRecycled(boolean isRecycled) {
        this.isRecycled = isRecycled;
    }
}
