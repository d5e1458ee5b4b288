/*
 * Wraps a synchronized pool of fixed capacity so that acquire hands out a fresh object when the
 * pool is empty and release resets an object before it is reused. createPool and
 * createSizedListPool each build a FactoryPool around a SynchronizedPool. acquire falls back to
 * the factory when the inner pool has nothing stored, and release runs the resetter before
 * returning the object to the inner pool. For Poolable objects, the state verifier is marked
 * recycled on release and not recycled on acquire, so it follows whether the object currently sits
 * in the pool.
 */
package com.bumptech.glide.pool;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {

    /**
     * Shared by every Poolable pool; the unchecked cast in getNoOpResetter works because reset
     * never touches its argument.
     */
    private static final Resetter<Object> noOpResetter = new Resetter<Object>() {
        public void reset(Object object) {
        }
    };

    public static <T extends Poolable> Pools.Pool<T> createPool(int size, ObjectFactory<T> factory) {
        return attachNoOpResetter(new Pools.SynchronizedPool<>(size), factory);
    }

    public static <T> Pools.Pool<List<T>> createListPool() {
        // By default the inner pool holds up to 20 lists.
        return createSizedListPool(20);
    }

    public static <T> Pools.Pool<List<T>> createSizedListPool(int size) {
        return wrapPool(new Pools.SynchronizedPool<>(size), new ObjectFactory<List<T>>() {
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            public void reset(List<T> object) {
                // Clearing on release means an acquired list starts empty, whether it is new or
                // reused.
                object.clear();
            }
        });
    }

    private static <T extends Poolable> Pools.Pool<T> attachNoOpResetter(Pools.Pool<T> pool, ObjectFactory<T> factory) {
        return wrapPool(pool, factory, getNoOpResetter());
    }

    private static <T> Pools.Pool<T> wrapPool(Pools.Pool<T> pool, ObjectFactory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    private static <T> Resetter<T> getNoOpResetter() {
        return (Resetter<T>) noOpResetter;
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final ObjectFactory<T> factory;
        private final Pools.Pool<T> pool;
        private final Resetter<T> resetter;

        FactoryPool(Pools.Pool<T> pool, ObjectFactory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        public T acquire() {
            // The inner pool returns null when it is empty, and the factory then builds a new
            // object, so the pool grows objects on demand instead of failing.
            T obj = this.pool.acquire();
            if (obj == null) {
                obj = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + obj.getClass());
                }
            }
            if (obj instanceof Poolable) {
                ((Poolable) obj).getStateVerifier().setRecycled(false);
            }
            return obj;
        }

        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true);
            }
            // Reset runs before the object goes back into the inner pool, so the next acquirer
            // never gets stale contents; if the inner pool is already full, release returns false
            // and the pool does not keep the object.
            this.resetter.reset(instance);
            return this.pool.release(instance);
        }
    }

    public interface Resetter<T> {
        void reset(T t);
    }

    public interface ObjectFactory<T> {
        T create();
    }

    public interface Poolable {
        StateVerifier getStateVerifier();
    }
}
