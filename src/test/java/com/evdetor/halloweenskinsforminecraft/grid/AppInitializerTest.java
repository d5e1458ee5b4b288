/*
 * Tests AppInitializer's server list and the skin and preview URLs it builds, against a stub
 * server that serves servers.json from servers.txt in the stub.dir directory. AppInitializer keeps
 * its state in static fields, so resetServers clears them by reflection, here before each test and
 * also in SkinGridTest. setUp saves servers.txt and the After method writes it back, because
 * several tests rewrite or delete it. refreshAndWait starts refreshServers and polls the private
 * fetchingServers flag until it clears, failing after 5 s.
 */
package com.evdetor.halloweenskinsforminecraft.grid;

import android.content.Context;

import com.evdetor.halloweenskinsforminecraft.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The server list and the URLs taken from it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Path serverList = Paths.get(System.getProperty("stub.dir"), "servers.txt");
    private byte[] savedList;

    /**
     * Forgets what an earlier test left in AppInitializer's static fields, as a new process would.
     */
    public static void resetServers() throws Exception {
        // The four cached lists and maps go back to null, the rotation index to 0, and the fetch
        // flag to false.
        for (String name : new String[]{"previewBaseUrls", "skinBaseUrls", "cachedPreviews", "cachedSkins"}) {
            field(name).set(null, null);
        }
        field("serverIndex").set(null, 0);
        field("fetchingServers").set(null, false);
    }

    private static Field field(String name) throws Exception {
        Field field = AppInitializer.class.getDeclaredField(name);
        // These fields are private, so reflection must open each one before reading or setting it.
        field.setAccessible(true);
        return field;
    }

    private void refreshAndWait() throws Exception {
        AppInitializer.refreshServers(context);
        Field fetching = field("fetchingServers");
        assertTrue(Device.waitUntil(() -> {
            try {
                // IllegalAccessException is checked, and the lambda cannot throw it, so it is
                // rethrown unchecked.
                return !fetching.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
    }

    @Before
    public void setUp() throws Exception {
        resetServers();
        savedList = Files.readAllBytes(serverList);
    }

    @After
    public void restoreServerList() throws Exception {
        Files.write(serverList, savedList);
    }

    @Test
    public void theServersComeFromServersJson() throws Exception {
        Files.write(serverList, "http://server3.example/\nhttp://server1.example/\n".getBytes());
        refreshAndWait();

        // Each URL is a base from the list followed by halloween/skins/ or halloween/previews/ and
        // the name plus ".png". Every expected base here comes from the fetched list, not the
        // defaults.
        assertEquals("http://server1.example/halloween/skins/Witch.png", AppInitializer.getSkinUrl(context, "Witch"));
        assertEquals("http://server3.example/halloween/previews/Witch.png", AppInitializer.getPreviewUrl(context, "Witch"));
        assertEquals("http://server1.example/halloween/skins/Ghost.png", AppInitializer.getSkinUrl(context, "Ghost"));
    }

    @Test
    public void aListThatCannotBeReadFallsBackToTheDefaultServers() throws Exception {
        Files.delete(serverList); // servers.json then answers 404, with a body that is no JSON
        refreshAndWait();

        HashSet<String> urls = new HashSet<String>();
        // Four calls for the same name together hit all four default servers, so successive calls
        // move on to a different server.
        for (int i = 0; i < 4; i++) {
            urls.add(AppInitializer.getSkinUrl(context, "Witch"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(
                "http://server1.example/halloween/skins/Witch.png", "http://server2.example/halloween/skins/Witch.png",
                "http://server3.example/halloween/skins/Witch.png", "http://server4.example/halloween/skins/Witch.png")), urls);
    }

    @Test
    public void aShorterOrEmptyListReplacingTheDefaultsStillGivesUrls() throws Exception {
        Files.write(serverList, "http://server3.example/\nhttp://server1.example/\n".getBytes());
        AppInitializer.refreshServers(context);
        for (int i = 0; i < 3; i++) {
            // These calls take the defaults and advance the index while the fetch runs. The
            // shorter list that follows must still give one of its own URLs.
            AppInitializer.getSkinUrl(context, "Witch"); // the defaults, while the list loads
        }
        refreshAndWait();
        assertTrue(Arrays.asList("http://server3.example/halloween/skins/Witch.png", "http://server1.example/halloween/skins/Witch.png")
                .contains(AppInitializer.getSkinUrl(context, "Witch")));

        resetServers();
        Files.write(serverList, new byte[0]);
        refreshAndWait();
        // An empty list leaves the defaults in use.
        assertEquals("http://server2.example/halloween/previews/Witch.png", AppInitializer.getPreviewUrl(context, "Witch"));
    }

    @Test
    public void aNameEndingAnotherCachedNameGetsItsOwnUrl() {
        // A preview cached for Vampire_Bat must not be returned for Bat, even though one name ends
        // with the other.
        AppInitializer.cacheUrl(context, "http://server4.example/halloween/previews/Vampire_Bat.png", true);
        assertEquals("http://server2.example/halloween/previews/Bat.png", AppInitializer.getPreviewUrl(context, "Bat"));

        AppInitializer.cacheUrl(context, "http://server2.example/halloween/previews/Bat.png", true);
        // Once each name has its own cached URL, each lookup returns its own.
        assertEquals("http://server2.example/halloween/previews/Bat.png", AppInitializer.getPreviewUrl(context, "Bat"));
        assertEquals("http://server4.example/halloween/previews/Vampire_Bat.png", AppInitializer.getPreviewUrl(context, "Vampire_Bat"));
    }

    @Test
    public void aUrlKeptByCacheUrlIsPreferredForThatNameAndKind() {
        AppInitializer.cacheUrl(context, "http://server4.example/halloween/previews/Witch.png", true);

        for (int i = 0; i < 3; i++) {
            // The cached URL is returned on every call for that name and kind, with no rotation.
            // Another name, or the skin kind for the same name, still gets a server URL.
            assertEquals("http://server4.example/halloween/previews/Witch.png", AppInitializer.getPreviewUrl(context, "Witch"));
        }
        assertEquals("http://server2.example/halloween/previews/Ghost.png", AppInitializer.getPreviewUrl(context, "Ghost"));
        assertEquals("http://server3.example/halloween/skins/Witch.png", AppInitializer.getSkinUrl(context, "Witch"));
    }
}
