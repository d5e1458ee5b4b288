package com.bumptech.glide.pool;

import android.support.v4.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    private static class Item implements FactoryPools.Poolable {
        private final StateVerifier verifier = new StateVerifier();

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void aReleasedObjectIsHandedBackBeforeANewOneIsMade() {
        Pools.Pool<Item> pool = FactoryPools.createPool(2, Item::new);
        Item first = pool.acquire();
        assertTrue(pool.release(first));
        assertSame(first, pool.acquire());
        assertNotSame(first, pool.acquire());
    }

    @Test
    public void aPooledListComesBackEmpty() {
        Pools.Pool<List<String>> pool = FactoryPools.createListPool();
        List<String> list = pool.acquire();
        list.add("skin");
        pool.release(list);
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }
}
