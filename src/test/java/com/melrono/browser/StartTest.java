/*
 * Starts MainActivity under Robolectric through Launch, which answers the permission prompt with a
 * grant and idles the main looper, then checks what the app does at start. The checks cover the
 * first URL the WebView was told to load, the start page's shortcut list, the files a storage
 * grant creates, and the crash report. loaded reads that URL from the WebView's shadow.
 */
package com.melrono.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bofhost.Launch;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static String loaded(MainActivity a) { return shadowOf(a.myWebView).getLastLoadedUrl(); }

    // job 1
    @Test
    public void startsOnStartPageOrGivenUrlOrShortcut() throws Exception {
        // A null URL gives a launcher intent, which opens the bundled start page.
        assertEquals("file:///android_asset/listingurl.html", loaded(Launch.start(Launch.intentFor(null)).get()));
        assertEquals("https://example.org/a", loaded(Launch.start(Launch.intentFor("https://example.org/a")).get()));
        // A path that does not exist is parsed as a URI, so this file: URL passes through
        // unchanged.
        assertEquals("file:///x/page.html", loaded(Launch.start(Launch.intentFor("file:///x/page.html")).get()));

        MainActivity a = Launch.start(Launch.intentFor(null)).get();
        a.saveShortcut("My page", "https://example.org/b", false);
        // The shortcut is saved as bof/<title>.url.
        File url = new File(a.initrep, "bof/My page.url");
        // An existing path becomes a file: URI, and the app loads the URL stored in the shortcut,
        // not the file itself.
        assertEquals("https://example.org/b", loaded(Launch.start(Launch.intentFor(url.getPath())).get()));
        // a document provider's content: URI names the same file below its root
        Intent content = new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs.provider/root/bof/My%20page.url"));
        content.setClass(a, MainActivity.class);
        // "%20" decodes to the space in "My page".
        assertEquals("https://example.org/b", loaded(Launch.start(content).get()));
    }

    @Test
    public void startPageListsShortcutsFromTheAndroidInterface() throws Exception {
        MainActivity a = Launch.start(Launch.intentFor(null)).get();
        String page = new String(a.getAssets().open("listingurl.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("Android.getShorcuts()") && page.contains("http://bof.bof/edit_shortcuts"));
        // Entries are title, "§", URL and "|"; the first start writes a single one.
        assertEquals("Bof Suggestions\u00a7https://bof-browser.example/bof/|", a.jsAndroid.getShorcuts());
    }

    // job 19
    @Test
    public void grantingStorageLoadsContentScriptsAndWritesFirstShortcut() throws Exception {
        Intent intent = Launch.intentFor(null);
        // Built without Launch, so the prompt stays unanswered.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = c.get();
        File bof = new File(a.initrep, "bof");
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET)));
        assertFalse(bof.exists());
        assertNull(a.contentScripts);

        // Starting again through Launch grants the prompt, which writes the first shortcut with
        // CRLF line ends.
        MainActivity b = Launch.start(intent).get();
        assertEquals("[InternetShortcut]\r\nURL=https://bof-browser.example/bof/\r\n",
                Files.readString(new File(bof, "Bof Suggestions.url").toPath()));
        // An empty map, not null, once storage is granted but no _autojs folder exists.
        assertTrue(b.contentScripts.isEmpty());

        new File(bof, "_autojs").mkdirs();
        try (FileWriter w = new FileWriter(new File(bof, "_autojs/example.org.injs"))) { w.write("alert(1);"); }
        // A script file is keyed by its name without ".injs".
        assertEquals("alert(1);", Launch.start(intent).get().contentScripts.get("example.org"));
    }

    @Test
    public void crashWritesReport() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {}); // the app hands on to it
        MainActivity a = Launch.start(Launch.intentFor(null)).get();
        // The handler installed at start writes the report before passing the exception on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String report = Files.readString(new File(a.initrep, "bof_crash.txt").toPath());
        // The report must hold "1.0.1 17" followed by the exception's message on its own line.
        assertTrue(report, report.contains("1.0.1 17\nboom\n"));
    }
}
