/*
 * Tests how the browser decides which requests to block and how the user edits the saved
 * blacklist, driving the app through the Browser helpers for page loads, menus and dialog clicks.
 * blocked() calls the WebView client's interception hook directly, the way the WebView would for
 * each resource. Further tests cover exporting and reloading the blacklist as a file, and
 * suppressing a host's script dialogs. start() relaunches the activity to check that saved state
 * survives.
 */
package com.melrono.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowJsPromptResult;

public class BlockingTest extends Browser {

    /**
     * A response with no data counts as blocked. A null response, which lets the WebView load
     * normally, or a response with data counts as allowed.
     */
    boolean blocked(String url) {
        WebResourceResponse r = client.shouldInterceptRequest(web, url);
        return r != null && r.getData() == null;
    }

    // job 3
    @Test
    public void resourcesAndBlockedListsEditTheSavedBlacklist() {
        page("https://www.example.org/");
        // Both requests pass, and the page records their domains, which the Resources list shows
        // next.
        assertFalse(blocked("https://cdn.first-cdn.com/a.js"));
        assertFalse(blocked("https://img.second-cdn.net/b.png"));

        menu(R.id.action_info);
        click(R.id.ButtonRessources);
        // Each entry is the domain without its leading host label.
        assertEquals(Arrays.asList("first-cdn.com", "second-cdn.net"), Arrays.asList(shadowOf(dialog()).getItems()));
        item("first-cdn.com");
        assertEquals("Add to the blacklist: first-cdn.com ?", text(R.id.message));
        click(R.id.ButtonOk);
        // Confirming appends the domain to the saved blacklist after a space, and blocking takes
        // effect without a reload.
        assertTrue(a.getSharedPreferences(MainActivity.PREFS_NAME, 0).getString("blacklist", "").endsWith(" first-cdn.com"));
        assertTrue(blocked("https://cdn.first-cdn.com/a.js"));

        menu(R.id.action_info);
        click(R.id.ButtonBlocked);
        // Picking the domain from the Blocked list and confirming removes it from the saved string
        // and unblocks it.
        item("first-cdn.com");
        click(R.id.ButtonOk);
        assertFalse(a.getSharedPreferences(MainActivity.PREFS_NAME, 0).getString("blacklist", "").contains("first-cdn.com"));
        assertFalse(blocked("https://cdn.first-cdn.com/a.js"));
    }

    @Test
    public void interceptRules() {
        page("https://www.example.org/");
        // An analytics script host is blocked. On one social host only a plugin path is blocked
        // while an ordinary page passes, so some rules match on the path, not the host alone.
        assertTrue(blocked("https://stats.google-analytics.com/ga.js"));
        assertFalse(blocked("https://www.example.org/style.css"));
        assertTrue(blocked("https://www.facebook.com/plugins/like.php"));
        assertFalse(blocked("https://www.facebook.com/page"));
        // while a menu is open only domains the page already used get through
        assertFalse(blocked("https://known.org/a.js"));
        a.onMenuOpened(0, null);
        assertTrue(blocked("https://new.net/a.js"));
        assertFalse(blocked("https://known.org/b.js"));
        // A request refused only because a menu is open is not added to the blocked set shown to
        // the user.
        assertFalse(client.blocked.contains("new.net"));
        a.onPanelClosed(0, null);
        assertFalse(blocked("https://new.net/a.js"));
        // restrict mode lets the page's own domain alone through
        a.restrictmode = true;
        // Another site used earlier is now blocked, while a subdomain of the page's own domain and
        // a data URL still pass.
        assertTrue(blocked("https://known.org/a.js"));
        assertFalse(blocked("https://static.example.org/a.js"));
        assertFalse(blocked("data:text/plain,x"));
    }

    @Test
    public void blacklistExportsAndLoadsBackFromTheFileBrowser() throws Exception {
        page("https://www.example.org/");
        // The app handles this special URL instead of loading it: it writes the current blacklist
        // to bof/bof_blacklist.txt under initrep, then opens that file.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://bof.bof/bof_blacklist.txt"));
        File f = new File(a.initrep, "bof/bof_blacklist.txt");
        assertEquals(a.blacklist, Files.readString(f.toPath()));
        assertEquals("file://" + f.getPath(), loaded());

        // Opening the rewritten file from the file browser replaces the blacklist with its
        // content, and the relaunch shows the new value was saved.
        try (FileWriter w = new FileWriter(f)) { w.write("only.com other.com"); }
        menu(R.id.action_load);
        item("bof/");
        item("bof_blacklist.txt");
        assertEquals("only.com other.com", a.blacklist);
        start();
        assertEquals("only.com other.com", a.blacklist);
    }

    // job 8
    @Test
    public void pageDialogsShowAndBlockedHostsGetCancelled() {
        String url = "https://www.example.org/p";
        page(url);
        // Returning true means the app shows its own dialog, titled with the page URL.
        assertTrue(chrome.onJsAlert(web, url, "hello", jsResult(new Boolean[1])));
        assertEquals(url, text(R.id.title));
        assertEquals("hello", text(R.id.message));
        CheckBox box = (CheckBox) dialog().findViewById(R.id.checkblock);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Ticking the box and pressing OK closes the dialog and marks this host's script dialogs
        // as blocked.
        box.setChecked(true);
        click(R.id.ButtonOk);
        assertFalse(dialog().isShowing());

        // After a relaunch the block still holds: alert, confirm and prompt are each cancelled
        // without a dialog, yet still reported as handled.
        start();
        page(url);
        JsResult alert = jsResult(new Boolean[1]), confirm = jsResult(new Boolean[1]);
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        assertTrue(chrome.onJsAlert(web, url, "again", alert));
        assertTrue(chrome.onJsConfirm(web, url, "sure?", confirm));
        assertTrue(chrome.onJsPrompt(web, url, "name?", "", prompt));
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());

        menu(R.id.action_info);
        CheckBox info = (CheckBox) dialog().findViewById(R.id.CheckJSBlocking);
        // The info dialog reflects the saved block. Unticking lifts it at once, before any button
        // is pressed.
        assertTrue(info.isChecked());
        info.setChecked(false);
        assertFalse(a.isJsDialogBlocked(url));
        Boolean[] confirmed = new Boolean[1];
        // The confirm dialog shows again, and OK answers the page with true.
        chrome.onJsConfirm(web, url, "sure?", jsResult(confirmed));
        click(R.id.ButtonOk);
        assertTrue(confirmed[0]);
    }
}
