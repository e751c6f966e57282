package com.melrono.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import bofhost.Launch;

/** The app started as a user starts it, with the steps a user or the WebView takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class Browser {
    ActivityController<MainActivity> c;
    MainActivity a;
    WebView web;
    BofWebViewClient client;
    BofWebChromeClient chrome;

    @Before
    public void launch() {
        start();
    }

    void start() {
        c = Launch.start(Launch.intentFor(null));
        a = c.get();
        web = a.myWebView;
        client = a.webviewClient;
        chrome = (BofWebChromeClient) shadowOf(web).getWebChromeClient();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A page load, with the callbacks that the WebView makes. */
    void page(String url) {
        client.setCurrentDomain(url);
        web.loadUrl(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        idle();
    }

    String loaded() { return shadowOf(web).getLastLoadedUrl(); }

    void menu(int id) { shadowOf(a).clickMenuItem(id); idle(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void click(int id) { dialog().findViewById(id).performClick(); idle(); }

    static void item(String label) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(label)) { shadowOf(dialog()).clickOnItem(i); idle(); return; }
        throw new AssertionError(label + " not in " + java.util.Arrays.toString(items));
    }

    static String text(int id) { return ((TextView) dialog().findViewById(id)).getText().toString(); }

    /** Serves body at every path on 127.0.0.1; the handler sees each exchange first. */
    static HttpServer serve(byte[] body, java.util.function.Consumer<HttpExchange> seen) throws java.io.IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            seen.accept(x);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** Waits for the app's background work, running what it posts to the main thread. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A JsResult as the WebView hands it to the page's dialog callbacks: [0] is null until answered. */
    static JsResult jsResult(Boolean[] answer) {
        return new JsResult(r -> answer[0] = r.getResult());
    }
}
