/*
 * Tests the menus and dialogs a user reaches from the main screen, and the WebView callbacks for
 * title, icon, link context menu and file chooser. Each test triggers a menu item or callback
 * through the Browser helpers, then checks what the WebView shadow loaded, which activity was
 * started, or what the latest dialog shows. Robolectric shadows record load, reload, back and
 * history calls, so results are read back without a real WebView.
 */
package com.melrono.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

public class MenusTest extends Browser {

    // job 9
    @Test
    public void infoEditsUrlAndShowsSource() {
        page("https://www.example.org/p");
        menu(R.id.action_info);
        EditText url = (EditText) dialog().findViewById(R.id.EditTextUrl);
        // The info dialog opens with the current URL.
        assertEquals("https://www.example.org/p", url.getText().toString());
        url.setText("https://example.net/x");
        // Go loads the edited URL and sets the client's current domain to its host.
        click(R.id.ButtonGo);
        assertEquals("https://example.net/x", loaded());
        assertEquals("example.net", client.currentdomain);

        menu(R.id.action_info);
        // Source reloads the current URL with the view-source: prefix.
        click(R.id.ButtonSource);
        assertEquals("view-source:https://example.net/x", loaded());

        menu(R.id.action_info);
        url = (EditText) dialog().findViewById(R.id.EditTextUrl);
        url.setText("https://example.com/enter");
        // The IME Go action on the field loads the URL just as the button does.
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.com/enter", loaded());

        menu(R.id.action_info);
        click(R.id.ButtonDownload);
        // Download in the info dialog opens the same name dialog as a page download.
        assertEquals("Download - Name", text(R.id.NameTitle));
    }

    // job 10
    @Test
    public void navigationMenuItemsAndBackKey() {
        ShadowWebView sw = shadowOf(web);
        page("https://one.org/");
        // page() only loads, so the history entries are pushed by hand to give the back/forward
        // list two items.
        sw.pushEntryToHistory("https://one.org/");
        page("https://two.org/");
        sw.pushEntryToHistory("https://two.org/");
        menu(R.id.action_bf);
        assertEquals(2, shadowOf(dialog()).getItems().length);
        // Choosing the first entry results in a single goBack.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(1, sw.getGoBackInvocations());

        int reloads = sw.getReloadInvocations();
        menu(R.id.action_refresh);
        assertEquals(reloads + 1, sw.getReloadInvocations());
        menu(R.id.action_newtab);
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        // New tab starts another MainActivity in its own task through the multiple-task flag.
        assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0);

        menu(R.id.action_onlytext);
        // Text-only loads a script that passes the page's visible text back through the Android
        // interface.
        assertEquals("javascript:Android.showText(document.body.outerText);", loaded());
        a.jsAndroid.showText("just text");
        idle();
        // showText posts its work to the main thread, hence idle(), and shows the text as loaded
        // data.
        assertEquals("just text", sw.getLastLoadData().data);

        menu(R.id.action_fullscreen);
        idle();
        // Fullscreen sets both the activity's flag and the WebView's fullscreen system UI flag.
        assertTrue(a.fullscreen);
        assertTrue((web.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        sw.setCanGoBack(true);
        // Back is consumed while the WebView can go back.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        menu(R.id.action_home);
        // Home clears the history.
        assertTrue(sw.wasClearHistoryCalled());

        // Back on the WebView when every earlier entry is the current page: nothing to go back to
        page("https://three.org/");
        sw.pushEntryToHistory("https://three.org/");
        sw.pushEntryToHistory("https://three.org/");
        // Returning false leaves the key unconsumed.
        assertFalse(a.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    // job 11
    @Test
    public void fileBrowserListsFoldersFirstAndOpensFiles() throws Exception {
        // A folder and a file at the top level of initrep, plus a shortcut that saveShortcut
        // writes into bof/.
        new File(a.initrep, "zdir").mkdir();
        new File(a.initrep, "a.html").createNewFile();
        a.saveShortcut("short", "https://example.org/s", false);
        menu(R.id.action_load);
        // Folders come first with a trailing slash, then files.
        assertEquals(Arrays.asList("bof/", "zdir/", "a.html"), Arrays.asList(shadowOf(dialog()).getItems()));
        item("bof/");
        assertEquals("bof/", shadowOf(dialog()).getTitle().toString());
        // ".." returns to the parent listing.
        item("..");
        item("a.html");
        // Picking an HTML file loads it by its file URL; picking a .url file (below) loads the URL
        // stored inside.
        assertEquals("file://" + a.initrep + "/a.html", loaded());
        menu(R.id.action_load);
        item("bof/");
        item("short.url");
        assertEquals("https://example.org/s", loaded());
    }

    // job 12
    @Test
    public void moreMenuSearchPrivacyAndSettings() {
        page("https://www.example.org/");
        menu(R.id.action_more);
        // The More menu lists three entries.
        assertEquals(Arrays.asList("Search in page", "Privacy", "Settings"), Arrays.asList(shadowOf(dialog()).getItems()));
        item("Search in page");
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchBox).getVisibility());
        ((EditText) a.findViewById(R.id.etSearch)).setText("needle");
        a.findViewById(R.id.btnFindUp).performClick();
        // Find up loads a find() call in the page with the search text; the flags after it are
        // fixed by the button.
        assertEquals("javascript:find(\"needle\",false,true,true,false,true);", loaded());
        a.findViewById(R.id.btnClose).performClick();
        // Close hides the search box again.
        assertEquals(View.GONE, a.findViewById(R.id.searchBox).getVisibility());

        CookieManager.getInstance().setCookie("https://www.example.org/", "k=v");
        menu(R.id.action_more);
        item("Privacy");
        ((CheckBox) dialog().findViewById(R.id.ChkCookies)).setChecked(true);
        // With the cookies box ticked, Go deletes stored cookies.
        click(R.id.ButtonGo);
        assertNull(CookieManager.getInstance().getCookie("https://www.example.org/"));

        menu(R.id.action_more);
        item("Settings");
        ((CheckBox) dialog().findViewById(R.id.ChkCookiesDenied)).setChecked(true);
        ((CheckBox) dialog().findViewById(R.id.ChkZoom)).setChecked(false);
        ((CheckBox) dialog().findViewById(R.id.ChkDRestrict)).setChecked(true);
        // No button is pressed before the relaunch, so each toggle is stored as it changes, and
        // the cookie setting reaches CookieManager on start.
        start();
        assertTrue(a.cookiesdenied && a.restrictmode && !a.zoomenabled);
        assertFalse(CookieManager.getInstance().acceptCookie());
    }

    // job 13
    @Test
    public void linkMenuCopiesSavesAndOpens() {
        // The context menu reads its URL from this hit-test result on a link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/l"));
        // Each click below acts on the latest dialog, so the menu is opened again before each
        // button.
        a.onCreateContextMenu(null, web, null);
        assertEquals("https://example.org/l", text(R.id.TextViewUrl));
        click(R.id.ButtonCopy);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/l", cb.getPrimaryClip().getItemAt(0).getText().toString());

        a.onCreateContextMenu(null, web, null);
        // Open in new tab passes the link as the new activity's data.
        click(R.id.ButtonOpenNew);
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("https://example.org/l", tab.getDataString());
        a.onCreateContextMenu(null, web, null);
        // Open with hands the link to another app through a VIEW intent.
        click(R.id.ButtonOpenWith);
        Intent with = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, with.getAction());
        a.onCreateContextMenu(null, web, null);
        click(R.id.ButtonSave);
        // Save proposes the link's last path segment with .html appended.
        assertEquals("l.html", text(R.id.EditTextName));
    }

    // job 14
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleAndIconWithPadlockOnPlainHttp() {
        // Titles are cut to 18 characters plus "..": "A rather long page title" has 24, so it
        // becomes "A rather long page..".
        chrome.onReceivedTitle(web, "A rather long page title");
        assertEquals("A rather long page..", a.getTitle().toString());
        page("http://plain.org/");
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        chrome.onReceivedIcon(web, icon);
        Bitmap shown = ((BitmapDrawable) chrome.currentIcon).getBitmap();
        // On plain http a white mark is drawn over the icon: a pixel inside it turns white while
        // the corner at (40,40) stays red. Native graphics mode makes getPixel reflect what was
        // drawn.
        assertEquals(Color.WHITE, shown.getPixel(16, 28));
        assertEquals(Color.RED, shown.getPixel(40, 40));
        page("https://secure.org/");
        Bitmap secure = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        secure.eraseColor(Color.RED);
        // On https the icon is shown as received.
        chrome.onReceivedIcon(web, secure);
        assertEquals(Color.RED, ((BitmapDrawable) chrome.currentIcon).getBitmap().getPixel(16, 28));
    }

    // job 18
    @Test
    public void fileChooserHandsTheChosenFileToThePage() {
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = v -> got[0] = v;
        // Returns true to take over the chooser; the params build a GET_CONTENT intent for images.
        assertTrue(chrome.onShowFileChooser(web, page, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        // The picker is started for a result under this request code.
        assertEquals(MainActivity.FILECHOOSER_RESULTCODE_NEW, shadowOf(a).getNextStartedActivityForResult().requestCode);
        Uri chosen = Uri.parse("content://media/1");
        // A RESULT_OK result carrying a data URI delivers that single URI to the page's callback.
        a.onActivityResult(MainActivity.FILECHOOSER_RESULTCODE_NEW, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[] {chosen}, got[0]);
    }
}
