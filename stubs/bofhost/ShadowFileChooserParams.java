/*
 * Stand-in for the WebView provider's reading of a file chooser's result. Robolectric has no
 * WebView provider, so FileChooserParams.parseResult() throws there; this shadow, registered in
 * robolectric.properties, gives the chosen file's URI as a device does.
 */
package bofhost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
