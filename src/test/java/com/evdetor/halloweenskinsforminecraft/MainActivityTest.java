package com.evdetor.halloweenskinsforminecraft;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evdetor.halloweenkinsforminecraft.R;
import com.evdetor.halloweenskinsforminecraft.grid.AppInitializerTest;
import com.evdetor.halloweenskinsforminecraft.grid.PrefsStore;
import com.evdetor.halloweenskinsforminecraft.grid.PreviewLoadTask;
import com.evdetor.halloweenskinsforminecraft.grid.SkinGridAdapter;
import com.evdetor.halloweenskinsforminecraft.grid.SkinSaveTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's viewer, download, apply, favorites and back/exit jobs, on skins from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OPTIONS = "gfx_guiscale_offset:0\ngame_skintypefull:Steve\nmp_username:Player\ngame_lastcustomskinnew:Steve\n";

    private MainActivity main;
    private GridView grid;
    private SkinGridAdapter adapter;
    private ViewFlipper flipper;

    @Before
    public void setUp() throws Exception {
        AppInitializerTest.resetServers();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = main.findViewById(R.id.skinsPreviewsGridView);
        adapter = (SkinGridAdapter) grid.getAdapter();
        flipper = main.findViewById(R.id.viewFlipperPanel);
    }

    private static int servedPixel(String name) {
        return BitmapFactory.decodeFile("stubs/server/files/halloween/skins/" + name + ".png").getPixel(10, 10);
    }

    private Bitmap shownSkin() throws Exception {
        Field field = MainActivity.class.getDeclaredField("pendingBitmap");
        field.setAccessible(true);
        return (Bitmap) field.get(main);
    }

    private String openViewer(int position) throws Exception {
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        String name = adapter.getItem(position);
        int served = servedPixel(name);
        assertTrue(Device.waitUntil(() -> {
            try {
                return shownSkin() != null && shownSkin().getPixel(10, 10) == served;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
        return name;
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.skinTitle)).getText().toString();
    }

    private boolean toastSays(String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File savedSkin(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Halloween Skins For Minecraft/" + name + ".png");
    }

    @Test
    public void aTapOpensTheViewerTitledWithTheSkinShownOnTheModel() throws Exception {
        String name = openViewer(0);
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals(name, title());

        main.onBackPressed();
        assertEquals("Spooky_Steve", openViewer(1)); // a legacy 64x32 skin, shown in the 64x64 layout
        assertEquals(64, shownSkin().getHeight());
    }

    @Test
    public void previousAndNextSkipTheHiddenName() throws Exception {
        int hidden = 0;
        while (!adapter.isHiddenName(adapter.getItem(hidden))) {
            hidden++;
        }
        adapter.loadMore();
        grid.performItemClick(null, hidden - 1, hidden - 1);
        String before = adapter.getItem(hidden - 1);
        assertEquals(before, title());

        main.findViewById(R.id.nextSkin).performClick();
        assertEquals(adapter.getItem(hidden + 1), title());
        main.findViewById(R.id.prevSkin).performClick();
        assertEquals(before, title());
    }

    @Test
    public void aSkinTheServerLacksGivesTheAccessErrorToast() {
        new PreviewLoadTask(main).execute("No_Such_Skin");
        assertTrue(Device.waitUntil(() -> toastSays(main.getString(R.string.skin_access_error)), 5000));
    }

    @Test
    public void downloadSavesTheShownSkinInTheAppFolder() throws Exception {
        grantStorage();
        String name = openViewer(0);
        main.findViewById(R.id.downloadButtonTextView).performClick();

        assertTrue(Device.waitUntil(() -> toastSays(main.getString(R.string.skin_download_success)), 5000));
        assertEquals(servedPixel(name), BitmapFactory.decodeFile(savedSkin(name).getPath()).getPixel(10, 10));
    }

    @Test
    public void downloadAsksForTheStoragePermissionAndGoesOnWhenGranted() throws Exception {
        String name = openViewer(0);
        main.findViewById(R.id.downloadButtonTextView).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertFalse(savedSkin(name).exists());
        Device.grant(main, request.requestCode, request.requestedPermissions);
        assertTrue(Device.waitUntil(() -> savedSkin(name).exists(), 5000));
    }

    @Test
    public void aDownloadTheServerLacksGivesTheDownloadError() {
        grantStorage();
        new SkinSaveTask(main, false).execute("No_Such_Skin");
        assertTrue(Device.waitUntil(() -> toastSays(main.getString(R.string.skin_download_error) + "000001"), 5000));
    }

    @Test
    public void aDownloadThatIsNoImageGivesTheDownloadError() throws Exception {
        grantStorage();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, bytes that are no image decode to null
        Path notAnImage = Paths.get("stubs/server/files/halloween/skins/Not_An_Image.png");
        Files.write(notAnImage, "not an image".getBytes(StandardCharsets.UTF_8));
        try {
            new SkinSaveTask(main, false).execute("Not_An_Image");
            assertTrue(Device.waitUntil(() -> toastSays(main.getString(R.string.skin_download_error) + "000001"), 5000));
        } finally {
            Files.delete(notAnImage);
        }
    }

    private File minecraftFolder(boolean installed, String options) throws Exception {
        if (installed) {
            PackageInfo minecraft = new PackageInfo();
            minecraft.packageName = main.getString(R.string.minecraft_pe);
            shadowOf(main.getPackageManager()).installPackage(minecraft);
        }
        File folder = new File(Environment.getExternalStorageDirectory() + main.getString(R.string.path_folder_minecraft));
        folder.mkdirs();
        if (options != null) {
            Files.write(new File(folder, "options.txt").toPath(), options.getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    private String applyAndRead(File folder, int position, String toast) throws Exception {
        openViewer(position);
        main.findViewById(R.id.applyButtonTextView).performClick();
        assertTrue(Device.waitUntil(() -> toastSays(toast), 5000));
        return new String(Files.readAllBytes(new File(folder, "options.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void applyWritesTheSkinAndItsModelForMinecraft() throws Exception {
        grantStorage();
        File folder = minecraftFolder(true, OPTIONS);
        String success = main.getString(R.string.skin_apply_success);

        String options = applyAndRead(folder, 0, success); // Halloween_Alex, a slim skin
        assertEquals(OPTIONS.replace("Steve", "Standard_CustomSlim"), options);
        assertEquals(servedPixel(adapter.getItem(0)), BitmapFactory.decodeFile(new File(folder, "custom.png").getPath()).getPixel(10, 10));

        main.onBackPressed();
        ShadowToast.reset();
        options = applyAndRead(folder, 2, success); // Slender, a classic skin
        assertEquals(OPTIONS.replace("Steve", "Standard_Custom"), options);
    }

    @Test
    public void applyWithoutOptionsTxtGivesError000007() throws Exception {
        grantStorage();
        minecraftFolder(true, null);
        openViewer(0);
        main.findViewById(R.id.applyButtonTextView).performClick();
        assertTrue(Device.waitUntil(() -> toastSays(main.getString(R.string.skin_apply_error) + "000007"), 5000));
    }

    @Test
    public void applyWithoutMinecraftSaysItIsNotInstalled() throws Exception {
        grantStorage();
        File folder = minecraftFolder(false, OPTIONS);
        openViewer(0);
        main.findViewById(R.id.applyButtonTextView).performClick();
        assertTrue(toastSays(main.getString(R.string.minecraft_not_installed_message)));
        assertFalse(new File(folder, "custom.png").exists());
    }

    private ContextMenu longPress(int position) {
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        main.onCreateContextMenu(menu, grid, null);
        assertEquals(1, menu.size());
        return menu;
    }

    private int favoriteMark(int position) {
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.favImage).getVisibility();
    }

    private String favorites() {
        return PrefsStore.getString(main, main.getString(R.string.pref_key_favorites), "");
    }

    @Test
    public void aLongPressAddsOrRemovesAFavoriteMatchingWholeNames() {
        ((Spinner) main.findViewById(R.id.sort_by_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        int ghost = 7;
        int ghostKing = 8;
        assertEquals("Ghost", adapter.getItem(ghost));
        assertEquals("Ghost_King", adapter.getItem(ghostKing));
        String add = main.getString(R.string.add_to_favorites_menu);
        String remove = main.getString(R.string.remove_from_favorites_menu);

        ContextMenu menu = longPress(ghostKing);
        assertEquals(add, menu.getItem(0).getTitle());
        assertTrue(main.onContextItemSelected(menu.getItem(0)));
        assertEquals("Ghost_King", favorites());
        assertEquals(View.VISIBLE, favoriteMark(ghostKing));
        assertTrue(toastSays(main.getString(R.string.add_to_favorites_success)));

        main.onContextItemSelected(longPress(5).getItem(0));
        menu = longPress(ghost); // "Ghost" is inside "Ghost_King", but is no favorite
        assertEquals(add, menu.getItem(0).getTitle());
        main.onContextItemSelected(menu.getItem(0));
        assertEquals("Ghost|Witch|Ghost_King", favorites());

        ((Spinner) main.findViewById(R.id.sort_by_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(3, adapter.getCount());
        assertEquals("Ghost", adapter.getItem(0));
        ((Spinner) main.findViewById(R.id.sort_by_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();

        menu = longPress(ghost);
        assertEquals(remove, menu.getItem(0).getTitle());
        main.onContextItemSelected(menu.getItem(0));
        assertEquals("Witch|Ghost_King", favorites());
        assertEquals(View.INVISIBLE, favoriteMark(ghost));
        assertTrue(toastSays(main.getString(R.string.remove_from_favorites_success)));
        assertEquals(remove, longPress(ghostKing).getItem(0).getTitle());
    }

    @Test
    public void backLeavesTheViewerThenTheGridAsksBeforeExit() throws Exception {
        openViewer(0);
        main.onBackPressed();
        assertEquals(1, flipper.getDisplayedChild());
        main.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());

        main.findViewById(R.id.noButtonTextView).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        main.findViewById(R.id.yesButtonTextView).performClick();
        assertTrue(main.isFinishing());
    }
}
