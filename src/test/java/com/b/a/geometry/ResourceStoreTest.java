/*
 * Checks saved text and the resource store. Script writes, reads, removes and lists save slots,
 * and the results are read back right after runScript. Resources saved into two kinds of store,
 * plus a plain file under Engine.rootPath, must still be found after the store is reset and
 * reloaded. They are looked up both by SAL_checkSRCPreloaded and by SAL_request. A capture file in
 * the save folder must count as present under a /save/ address.
 */
package com.b.a.geometry;

import static org.junit.Assert.assertEquals;

import com.engine.render.ScriptEngineTest;
import com.game.engine.core.Engine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ResourceStoreTest extends ScriptEngineTest {

    @Test
    public void storageKeepsTextInTheSaveFolder() {
        renderer.runScript("var got, gone, info;"
                + "SAL_setStorage('slot1', 'hello', function () { SAL_getStorage('slot1', function (t) { got = t; }); });"
                + "SAL_setStorage('slot2', 'two'); SAL_removeStorage('slot2', function () {});"
                + "SAL_getStorage('slot2', function (t) { gone = t; }); SAL_setStorage('slot3', 'three');"
                + "SAL_getStorageInfo(function () { info = Array.prototype.slice.call(arguments).sort().join(); });");
        // No frames run, so the storage callbacks have already run by the time runScript returns.
        assertEquals("hello", js("got"));
        // A removed slot reads back as an empty string.
        assertEquals("", js("gone"));
        // Listed keys carry an _en suffix, and slot2 is missing because it was removed.
        assertEquals("slot1_en,slot3_en", js("info"));
    }

    @Test
    public void lookupFindsTheCommonStoreTheHeadStoreAndPlainFilesAfterReload() throws Exception {
        // The last argument picks the store: true for the common store, false for the head store.
        ResourceStore.getInstance().saveResource("http://cdn/c.txt", "common".getBytes(), false, true);
        ResourceStore.getInstance().saveResource("http://cdn/h.txt", "head".getBytes(), false, false);
        // A plain file is found at rootPath followed by the host, port and path of its address.
        File plain = new File(Engine.rootPath + "127.0.0.1:1/f.txt");
        plain.getParentFile().mkdirs();
        Files.write(plain.toPath(), "file".getBytes());
        // Reset then reload makes the lookups below depend on what was written to disk.
        ResourceStore.getInstance().reset();
        ResourceStore.getInstance().reload();

        renderer.runScript("var stage = SAL_getCanvas(0, 0, 10, 10), got = [];"
                + "var has = ['http://cdn/c.txt', 'http://cdn/h.txt', 'http://127.0.0.1:1/f.txt'].map(function (u) { return SAL_checkSRCPreloaded(stage, u); }).join();"
                + "['http://cdn/c.txt', 'http://cdn/h.txt', 'http://127.0.0.1:1/f.txt'].forEach(function (u) {"
                + "  SAL_request(u, 'get', 'arraybuffer', function (status, data) { got.push(status + ':' + String.fromCharCode.apply(null, new Uint8Array(data))); });"
                + "});");
        // Only resources saved through the store count as preloaded; the plain file does not.
        assertEquals("true,true,false", js("has"));
        framesUntil("got.length == 3");
        assertEquals("200:common,200:head,200:file", js("got.join()"));

        // GameLauncher runs the engine with paused set: common downloads must still read back.
        Engine.paused = true;
        // The paused path needs the application context.
        Engine.appContext = RuntimeEnvironment.getApplication();
        try {
            ResourceStore.getInstance().saveResource("http://cdn/p.txt", "paused".getBytes(), false, true);
            assertEquals("paused", new String(ResourceStore.getInstance().loadBytes("http://cdn/p.txt")));
        } finally {
            // paused is static engine state, so it is cleared even when the check fails.
            Engine.paused = false;
        }
    }

    @Test
    public void aSavedCaptureCountsAsPresent() throws Exception {
        File saved = new File(ResourceStore.getInstance().getFullPath("Capshot.jpg"));
        Files.write(saved.toPath(), "jpg".getBytes());
        // The capture written as Capshot.jpg is found under the address's /save/ path.
        assertEquals(true, ResourceStore.getInstance().hasResource("http://127.0.0.1:1/save/Capshot.jpg"));
    }
}
