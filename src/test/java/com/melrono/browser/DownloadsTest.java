/*
 * Tests the download paths. A page- or menu-started download asks for a name, then fetches in the
 * background into bof/dl under initrep, with a notification while it runs, a "Saved" toast at the
 * end and an "Err: " toast on failure. Local HTTP servers supply the content. Each test waits with
 * await, which also runs what the background work posts to the main thread. A .bofpak link
 * installs a zip into bof/ with a shortcut, and entries that lead outside bof/ make the install
 * fail.
 */
package com.melrono.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends Browser {

    /**
     * Path in the download folder where saved files land.
     */
    File dl(String name) { return new File(a.initrep, "bof/dl/" + name); }

    /**
     * Fills in and confirms the name dialog that each download opens, which starts the transfer.
     */
    void saveAsOk(String name) {
        ((EditText) dialog().findViewById(R.id.EditTextName)).setText(name);
        click(R.id.ButtonOk);
    }

    // job 5
    @Test
    public void downloadsLandInBofDl() throws Exception {
        String[] cookie = new String[1];
        // Records the request's Cookie header, so the test can check that the app forwards the
        // WebView's cookies.
        HttpServer server = serve("file body".getBytes(), x -> cookie[0] = x.getRequestHeaders().getFirst("Cookie"));
        String url = base(server) + "files/report.pdf";
        CookieManager.getInstance().setCookie(url, "session=42");
        // A content length of 9 matches the 9-byte body. The name dialog proposes the URL's last
        // path segment.
        a.downloadManager.onDownloadStart(url, "agent", null, "application/pdf", 9);
        assertEquals("Download - Name", text(R.id.NameTitle));
        assertEquals("report.pdf", ((EditText) dialog().findViewById(R.id.EditTextName)).getText().toString());
        saveAsOk("report.pdf");
        // A 9-byte file alone could still be mid-write; waiting for the download list to empty as
        // well means the download has finished.
        await(() -> dl("report.pdf").length() == 9 && DownloadManager.getCurrentDownloads().isEmpty());
        assertEquals("file body", Files.readString(dl("report.pdf").toPath()));
        assertEquals("Saved: bof/dl/report.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals("session=42", cookie[0]);
        server.stop(0);

        // Data URLs are saved without a network fetch: the base64 form is decoded, and the other
        // form is stored as the text after the comma.
        a.downloadManager.onDownloadStart("data:text/plain;base64,aGVsbG8=", "agent", null, null, 0);
        saveAsOk("hello.txt");
        await(() -> dl("hello.txt").exists());
        assertEquals("hello", Files.readString(dl("hello.txt").toPath()));
        a.downloadManager.onDownloadStart("data:text/plain;plain,plain text", "agent", null, null, 0);
        saveAsOk("plain.txt");
        await(() -> dl("plain.txt").exists());
        assertEquals("plain text", Files.readString(dl("plain.txt").toPath()));

        // a download that breaks off shows an error and ends its notification
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves one connection on a thread. One read() takes the request, up to 4096 bytes.
            // Errors are ignored because the test judges only by the app's toast.
            new Thread(() -> {
                try (Socket x = cut.accept()) {
                    x.getInputStream().read(new byte[4096]);
                    // Sends a chunked header and one 5-byte chunk, then closes without the final
                    // zero-length chunk, so the body ends early.
                    x.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
                } catch (Exception e) { }
            }).start();
            // saveAs opens the same name dialog as a page download.
            a.saveAs(null, "http://127.0.0.1:" + cut.getLocalPort() + "/cut.bin");
            saveAsOk("cut.bin");
            // The server socket stays open until the error toast appears, because leaving the try
            // block closes it.
            await(() -> ShadowToast.getTextOfLatestToast().startsWith("Err: "));
        }
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is left, neither for the finished downloads nor for the broken one.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void runningDownloadIsListedAndStopped() throws Exception {
        // Released after the app stops the download, which lets the handler return.
        CountDownLatch stopped = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Announces 1 MiB (1 << 20 bytes) but writes 100 bytes every 100 ms until released, so
            // the download stays in progress for the checks.
            x.sendResponseHeaders(200, 1 << 20);
            OutputStream out = x.getResponseBody();
            try {
                while (!stopped.await(100, TimeUnit.MILLISECONDS)) { out.write(new byte[100]); out.flush(); }
            } catch (Exception e) { }
            x.close();
        });
        server.start();
        // Opens the app's downloads page. Loading it with page() gives it the JavaScript interface
        // used below.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://bof.bof/downloads"));
        page("file:///android_asset/downloads.html");
        a.saveAs(null, base(server) + "big.bin");
        saveAsOk("big.bin");
        // getDownloads lists each running download's name after a tab. A non-empty file shows that
        // data is flowing.
        await(() -> a.jsAndroid.getDownloads().equals("\tbig.bin") && dl("big.bin").length() > 0);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running download's notification is titled with its name.
        assertEquals("Bof: big.bin", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals("OK", a.jsAndroid.stopDownload("big.bin"));
        stopped.countDown();
        // Stopping removes the download from the list and deletes the partial file.
        await(() -> a.jsAndroid.getDownloads().isEmpty() && !dl("big.bin").exists());
        server.stop(0);
        // a later download of the same name is not stopped
        a.saveAs(null, "data:text/plain;plain,again");
        // A new download under the stopped name completes, so the stop applied only to the
        // transfer that was running.
        saveAsOk("big.bin");
        await(() -> dl("big.bin").exists());

        // Opens the file browser at the download folder, whose path becomes the dialog title.
        a.jsAndroid.viewDownloadDir();
        idle();
        assertEquals("bof/dl/", shadowOf(dialog()).getTitle().toString());
    }

    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // Each entry's content is its own name, so extracted files can be checked against
            // their paths.
            for (String n : names) { z.putNextEntry(new ZipEntry(n)); z.write(n.getBytes()); z.closeEntry(); }
        }
        return bytes.toByteArray();
    }

    // job 6
    @Test
    public void bofpakInstallsIntoBofWithAShortcut() throws Exception {
        HttpServer server = serve(zip("game/", "game/index.html", "game/data.js"), x -> {});
        // The WebView does not load a .bofpak link. The app downloads it, unpacks it into bof/,
        // and writes a shortcut named after the archive that points at its index.html.
        assertTrue(client.shouldOverrideUrlLoading(web, base(server) + "game.bofpak"));
        File shortcut = new File(a.initrep, "bof/game.url");
        await(shortcut::exists);
        assertEquals("game/data.js", Files.readString(new File(a.initrep, "bof/game/data.js").toPath()));
        assertTrue(Files.readString(shortcut.toPath()).contains("URL=file://" + a.initrep + "/bof/game/index.html"));
        // The archive itself is deleted once unpacked.
        await(() -> !new File(a.initrep, "bof/game.bofpak").exists());
        server.stop(0);

        server = serve(zip("ok.html", "../escaped.html"), x -> {});
        client.shouldOverrideUrlLoading(web, base(server) + "evil.bofpak");
        // An entry that climbs out of bof/ aborts the install with this toast. The entry before it
        // was already extracted, and the escaping one is not written.
        await(() -> "Err: Unsecure Zip".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(a.initrep, "bof/ok.html").exists());
        assertFalse(new File(a.initrep, "escaped.html").exists());
        // Resetting makes the next await wait for a fresh toast instead of matching the old one.
        ShadowToast.reset();
        server.stop(0);
        // A sibling folder whose name begins with bof is also outside bof/, and the install is
        // refused.
        server = serve(zip("../bof_old/planted.txt"), x -> {});
        client.shouldOverrideUrlLoading(web, base(server) + "sibling.bofpak");
        await(() -> "Err: Unsecure Zip".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(a.initrep, "bof_old/planted.txt").exists());
        // A refused archive gets no shortcut.
        assertFalse(new File(a.initrep, "bof/evil.url").exists());
        server.stop(0);
    }
}
