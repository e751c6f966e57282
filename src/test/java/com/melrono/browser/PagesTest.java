/*
 * Tests shortcuts, link routing, per-host content scripts, and the JavaScript interface offered to
 * pages, with all files kept under bof/ in initrep. Several interface calls answer differently
 * depending on the loaded page, so tests call page() with the right URL first. Relaunches through
 * start() check that files and settings written during a test are picked up again.
 */
package com.melrono.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

public class PagesTest extends Browser {

    /**
     * Path of a file inside bof/.
     */
    File bof(String name) { return new File(a.initrep, "bof/" + name); }

    // job 2
    @Test
    public void shortcutsAreSavedListedEditedAndDeleted() throws Exception {
        page("https://www.example.org/p");
        menu(R.id.action_shortcut);
        // Shortcut opens the name dialog; OK writes name.url with a URL= line ending in CRLF.
        assertEquals("Shortcut - Name", text(R.id.NameTitle));
        ((android.widget.EditText) dialog().findViewById(R.id.EditTextName)).setText("Example");
        click(R.id.ButtonOk);
        assertTrue(Files.readString(bof("Example.url").toPath()).contains("URL=https://www.example.org/p\r\n"));
        assertEquals("", a.jsAndroid.getShorcuts()); // not for web pages

        // This special URL opens the asset page for editing shortcuts. page() then makes it the
        // current page, so the interface serves it.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://bof.bof/edit_shortcuts"));
        assertEquals("file:///android_asset/editshortcuts.html", loaded());
        page(loaded());
        assertNotNull(a.getAssets().open("editshortcuts.html"));
        // Each shortcut is listed as its name, the § sign, its URL and a closing |.
        assertTrue(a.jsAndroid.getShorcuts().contains("Example\u00a7https://www.example.org/p|"));
        // Updating by the old name writes the new name's file with the new URL and removes the old
        // file.
        a.jsAndroid.updateShorcut("Example", "https://example.net/", "Renamed");
        assertFalse(bof("Example.url").exists());
        assertTrue(Files.readString(bof("Renamed.url").toPath()).contains("URL=https://example.net/\r\n"));
        a.jsAndroid.deleteShorcut("Renamed");
        assertFalse(bof("Renamed.url").exists());

        File outside = new File(a.initrep, "outside.url");
        outside.createNewFile();
        // Delete and update both refuse names that climb out of bof/, so the file outside
        // survives.
        a.jsAndroid.deleteShorcut("../outside");
        a.jsAndroid.updateShorcut("../outside", "https://x.org/", "x");
        assertTrue(outside.exists());
    }

    Intent chosen() {
        // Each external link should start a chooser wrapping the real intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // job 4
    @Test
    public void linksRouteToAppsLocalFilesOrTheWebView() {
        page("https://www.example.org/");
        // mailto, tel, sms, geo and market links are handled by the app (true) and passed to other
        // apps through a chooser.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:me@example.org"));
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("me@example.org", mail.getData().getSchemeSpecificPart());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, chosen().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:123"));
        assertEquals("sms:123", chosen().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "geo:1,2"));
        assertEquals("geo:1,2", chosen().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", chosen().getDataString());
        // An intent: link is parsed into its own intent, with the scheme taken from the URI and
        // the browsable category added, and is started directly without a chooser.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("zxing://scan/", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // bof.bof followed by a double slash maps the rest of the path to a file URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://bof.bof//sdcard/page.html"));
        assertEquals("file:///sdcard/page.html", loaded());
        // link.bof maps the path into bof/ under initrep.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://link.bof/game/index.html"));
        assertEquals("file://" + a.initrep + "/bof/game/index.html", loaded());
        // Other web links return false, so the WebView loads them itself, and the current domain
        // is updated.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://other.org/"));
        assertEquals("other.org", client.currentdomain);
    }

    // job 7
    @Test
    public void contentScriptsRunOnTheirHostAndWhenPicked() throws Exception {
        bof("_autojs").mkdirs();
        // A script file named after the host with .injs, inside bof/_autojs.
        try (FileWriter w = new FileWriter(bof("_autojs/example.org.injs"))) { w.write("// note\nvar x = 1; // one\nrun(x, \"https://example.org/x\");\n"); }
        // Relaunches so the new script file is found.
        start();
        page("https://www.example.org/a");
        // Comment lines and trailing // comments are stripped and the lines are joined with
        // spaces, while the // inside the string literal stays. The result runs as a javascript:
        // URL.
        assertEquals("javascript:var x = 1; run(x, \"https://example.org/x\"); ", loaded());
        page("https://other.org/");
        // Another host has no script, so the last load is the page itself.
        assertEquals("https://other.org/", loaded());

        menu(R.id.action_load);
        item("bof/");
        item("_autojs/");
        item("example.org.injs");
        // Opening the script from the file browser runs it in the current page.
        assertEquals("javascript:var x = 1; run(x, \"https://example.org/x\"); ", loaded());
    }

    // job 15
    @Test
    public void androidInterfaceOnALocalPage() throws Exception {
        // A page under bof/ gets its own storage folder named after the page, bof/mypage/.
        page("file://" + a.initrep + "/bof/mypage.html");
        BofWebAppAndroid js = a.jsAndroid;
        assertTrue(js.saveTextFile("notes.txt", "hello"));
        assertEquals("hello", Files.readString(bof("mypage/notes.txt").toPath()));
        assertEquals("hello", js.readTextFile("notes.txt"));
        assertTrue(js.saveFileBase64("b.bin", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT)));
        assertEquals(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT), js.readBase64File("b.bin"));
        // fileList separates names with |.
        assertEquals(2, js.fileList().split("\\|").length);
        assertTrue(js.deleteFile("b.bin"));
        assertEquals("notes.txt", js.fileList());
        // Paths with .. are refused, even when, as in the read below, they would lead back into
        // the same folder.
        assertFalse(js.saveTextFile("../escape.txt", "x"));
        assertNull(js.readTextFile("../mypage/notes.txt"));
        assertFalse(bof("escape.txt").exists());

        HttpServer server = serve("some text".getBytes(), x -> {});
        // Fetches in the background, then calls the page's success function with the text and the
        // URL.
        js.downloadText(base(server) + "t.txt", "ok", "failed");
        await(() -> loaded().startsWith("javascript:ok("));
        assertEquals("javascript:ok(\"some text\",\"" + base(server) + "t.txt\");", loaded());
        server.stop(0);
        int dead;
        // The port is freed as soon as it is found, so the fetch fails and the failure function is
        // called.
        try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
        js.downloadText("http://127.0.0.1:" + dead + "/t.txt", "ok", "failed");
        await(() -> loaded().startsWith("javascript:failed("));

        // These setters work from a local page and take effect at once.
        assertTrue(js.setFullScreen(true));
        assertTrue(a.fullscreen);
        assertTrue(js.setCookiesDenied(true));
        assertFalse(CookieManager.getInstance().acceptCookie());
        js.stayOn("true");
        // stayOn posts to the main thread, so the flag is set only after idle().
        idle();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(js.switchRestrict()); // only the app's own pages may switch these
        page("file:///android_asset/listingurl.html");
        // On the app's asset page, switchRestrict toggles and returns the new value, and
        // switchZoom returns false as zoom turns off. The relaunch shows both changes were saved.
        assertTrue(js.switchRestrict());
        assertFalse(js.switchZoom());
        start();
        assertTrue(a.restrictmode);
        assertFalse(a.zoomenabled);
    }
}
