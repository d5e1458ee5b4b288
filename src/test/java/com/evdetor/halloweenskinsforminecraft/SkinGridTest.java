/*
 * Drives the skin grid that MainActivity builds, with Witch and Ghost stored as favorites before
 * the activity starts. setUp clears AppInitializer's static server state so no earlier test's
 * server list carries over, then takes the grid's adapter and the catalogue from
 * R.array.skin_names. The tests cover paging in steps of 18, the three spinner sort orders, blank
 * catalogue entries, favorite marks and previews from the stub server. Device.waitUntil polls for
 * results that arrive asynchronously; given a condition that is never true, it serves as a plain
 * wait for its timeout.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdetor.halloweenkinsforminecraft.R;
import com.evdetor.halloweenskinsforminecraft.grid.AppInitializerTest;
import com.evdetor.halloweenskinsforminecraft.grid.PrefsStore;
import com.evdetor.halloweenskinsforminecraft.grid.SkinGridAdapter;
import com.evdetor.halloweenskinsforminecraft.grid.SkinGridAdapter.SortOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The skin grid as MainActivity builds it: pages, sort orders, hidden names, favorite marks and
 * previews from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinGridTest {

    private MainActivity main;
    private GridView grid;
    private SkinGridAdapter adapter;
    private List<String> catalogue;

    @Before
    public void setUp() throws Exception {
        AppInitializerTest.resetServers();
        // Written before the activity is built so the adapter finds these favorites when it is
        // created. FAVORITES order later lists them in this same order.
        PrefsStore.putString(RuntimeEnvironment.getApplication(), "favorites_list", "Witch|Ghost");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = main.findViewById(R.id.skinsPreviewsGridView);
        adapter = (SkinGridAdapter) grid.getAdapter();
        catalogue = Arrays.asList(main.getResources().getStringArray(R.array.skin_names));
    }

    /**
     * Scans up to getMaxCount rather than getCount, so it finds names on pages not yet loaded. It
     * fails with the name as the message if the name is absent.
     */
    private int positionOf(String name) {
        for (int i = 0; i < adapter.getMaxCount(); i++) {
            if (name.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Spinner positions 0, 1 and 2 give NEWEST, OLDEST and FAVORITES. Idling the looper delivers
     * the selection to its listener.
     */
    private void sortBy(int spinnerPosition) {
        ((Spinner) main.findViewById(R.id.sort_by_spinner)).setSelection(spinnerPosition);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGridLoadsOnePageThenMoreUpToTheWholeCatalogue() {
        // The first page holds 18 skins while getMaxCount reports the whole catalogue. One
        // loadMore makes 36, and two more reach the full size.
        assertEquals(18, adapter.getCount());
        assertEquals(catalogue.size(), adapter.getMaxCount());
        adapter.loadMore();
        assertEquals(36, adapter.getCount());
        adapter.loadMore();
        adapter.loadMore();
        assertEquals(catalogue.size(), adapter.getCount());
        // NEWEST is the catalogue reversed, so the last position holds the catalogue's first
        // entry.
        assertEquals(catalogue.get(0), adapter.getItem(catalogue.size() - 1));
    }

    @Test
    public void scrollingTheGridLoadsTheNextPage() {
        // Gives the grid time to lay out before the scroll, after which the count must still be
        // one page.
        Device.waitUntil(() -> false, 500);
        assertEquals(18, adapter.getCount());
        grid.smoothScrollToPosition(17);
        // Scrolling to position 17, the last loaded cell, is expected to load the next page.
        assertTrue(Device.waitUntil(() -> adapter.getCount() == 36, 3000));
    }

    @Test
    public void eachSortOrderListsItsSkinsAndKeepsItsScrollPosition() {
        assertEquals(SortOrder.NEWEST, adapter.getSortOrder());
        assertEquals(catalogue.get(catalogue.size() - 1), adapter.getItem(0));
        grid.smoothScrollToPosition(17);
        Device.waitUntil(() -> false, 2000);
        // NEWEST's scroll position is kept here to check that switching back to NEWEST restores
        // it.
        int newestPosition = grid.getFirstVisiblePosition();
        assertTrue(newestPosition > 0);

        sortBy(1);
        assertEquals(SortOrder.OLDEST, adapter.getSortOrder());
        assertEquals(catalogue.get(0), adapter.getItem(0));
        assertEquals(catalogue.get(30), adapter.getItem(30));
        // OLDEST starts at the top instead of inheriting NEWEST's position.
        assertTrue(Device.waitUntil(() -> grid.getFirstVisiblePosition() == 0, 3000));

        sortBy(2);
        assertEquals(SortOrder.FAVORITES, adapter.getSortOrder());
        // FAVORITES holds only the two stored names.
        assertEquals(2, adapter.getCount());
        assertEquals("Witch", adapter.getItem(0));
        assertEquals("Ghost", adapter.getItem(1));

        sortBy(0);
        assertEquals(SortOrder.NEWEST, adapter.getSortOrder());
        assertTrue(Device.waitUntil(() -> grid.getFirstVisiblePosition() == newestPosition, 3000));
    }

    @Test
    public void aBlankCatalogueEntryIsAHiddenNameAndAnEmptyCell() {
        // In OLDEST order, positions match catalogue indices, as the checks at 30 show, so
        // getItem(blank) returns the blank entry itself.
        int blank = catalogue.indexOf("");
        assertTrue(blank > 0);
        sortBy(1);
        assertTrue(adapter.isHiddenName(adapter.getItem(blank)));
        assertFalse(adapter.isHiddenName(adapter.getItem(blank + 1)));

        // The cell is built and given time to load. It must still have no name and no preview.
        View cell = adapter.getView(blank, null, grid);
        Device.waitUntil(() -> false, 1000);
        assertEquals("", ((TextView) cell.findViewById(R.id.skinName)).getText().toString());
        assertNull(((ImageView) cell.findViewById(R.id.skinPreview)).getDrawable());
    }

    @Test
    public void favoritesAreMarkedOnTheirCells() {
        assertEquals(View.VISIBLE, adapter.getView(positionOf("Witch"), null, grid).findViewById(R.id.favImage).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(positionOf("Ghost"), null, grid).findViewById(R.id.favImage).getVisibility());
        // Ghost_King begins with a favorite's name but is not a favorite, so its mark stays
        // hidden.
        assertEquals(View.INVISIBLE, adapter.getView(positionOf("Ghost_King"), null, grid).findViewById(R.id.favImage).getVisibility());
    }

    @Test
    public void eachCellGetsItsPreviewFromTheSkinServer() {
        View cell = grid.getChildAt(0);
        ImageView preview = cell.findViewById(R.id.skinPreview);
        assertTrue(Device.waitUntil(() -> preview.getDrawable() != null, 5000));

        String name = adapter.getItem(0);
        // The path is relative to the test's working directory. Matching one pixel of the served
        // file shows that the preview really came from the stub server.
        int served = BitmapFactory.decodeFile("stubs/server/files/halloween/previews/" + name + ".png").getPixel(5, 5);
        assertEquals(served, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(5, 5));
        assertEquals(name, ((TextView) cell.findViewById(R.id.skinName)).getText().toString());
        // The preview's URL is also recorded in the stored preview cache.
        assertTrue(PrefsStore.getString(main, "mchalloween_previews_cache", "").contains("/halloween/previews/" + name + ".png"));

        // the same cell reused for a skin whose preview is not there yet shows none meanwhile
        adapter.getView(30, cell, grid);
        assertNull(preview.getDrawable());
        // The new preview then arrives later in the same ImageView, and the name changes to the
        // new skin.
        assertTrue(Device.waitUntil(() -> preview.getDrawable() != null, 5000));
        assertEquals(adapter.getItem(30), ((TextView) cell.findViewById(R.id.skinName)).getText().toString());
    }
}
