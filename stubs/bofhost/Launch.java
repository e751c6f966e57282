/*
 * Stand-in for the Android launcher, for starting the app under Robolectric: it starts
 * MainActivity as the home screen does, or with -Durl=... (a URL, or a .url shortcut file) as a
 * VIEW intent's data, grants the storage permission when the app asks for it, as a user answering
 * the prompt would, and prints the URL that the WebView was told to load and the activity's title.
 *   mvn test -Dtest=Launch [-Durl=https://example.org/a]
 */
package bofhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.melrono.browser.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts the activity for the intent and answers its permission prompt with a grant. */
    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Activity a = c.get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req != null) {
            shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
            int[] granted = new int[req.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // the prompt pauses the activity; it resumes when the user has answered
            c.pause();
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            c.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    public static Intent intentFor(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (url != null && url.length() > 0) {
            File f = new File(url);
            intent = new Intent(Intent.ACTION_VIEW, f.exists() ? Uri.fromFile(f.getAbsoluteFile()) : Uri.parse(url));
        }
        return intent.setClassName("com.melrono.browser", MainActivity.class.getName());
    }

    @Test
    public void launch() {
        MainActivity a = start(intentFor(System.getProperty("url"))).get();
        WebView web = a.findViewById(com.melrono.browser.R.id.webview);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("title: " + a.getTitle());
    }
}
