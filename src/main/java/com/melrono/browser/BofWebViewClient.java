/*
 * Filters and routes everything a browser WebView loads, on behalf of MainActivity.
 * shouldInterceptRequest runs for each subresource and cancels it or lets it through, based on its
 * domain compared with currentdomain, the menu and load panel flags, restrict mode and the
 * blacklist; it records the domains it sees in the shared domains and blocked lists.
 * shouldOverrideUrlLoading hands non-web schemes to other apps, maps internal bof.bof and link.bof
 * addresses to local files, and calls setCurrentDomain for ordinary navigations, which empties
 * both lists. onPageStarted and onPageFinished keep MainActivity's title, loading state and page
 * name current, and a finished page then gets any content scripts registered for its host or
 * parent domains.
 */
package com.melrono.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every decision reads state held by MainActivity, so this client only works while bound to that
 * activity.
 */
public class BofWebViewClient  extends WebViewClient {

    MainActivity mainActivity;
    /**
     * Domain of the page the user navigated to; requests to any other domain count as third-party.
     * It is the empty string for internal pages and before the first navigation.
     */
    public String currentdomain = "";
    /**
     * Third-party domains seen on the current page. Both lists are synchronized because WebView
     * calls shouldInterceptRequest off the UI thread, while setCurrentDomain clears them from
     * navigation callbacks.
     */
    public List<String> domains = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Domains blocked by the blacklist or the plugin rule outside restrict mode; menu-panel blocks
     * are kept out of it.
     */
    public List<String> blocked = Collections.synchronizedList(new ArrayList<String>());

    BofWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Returning a response with no body cancels the request; returning the super result lets
     * WebView fetch it normally.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // These schemes have no network host, so they pass through before any domain lookup.
        if (url.startsWith("data:") ||
                url.startsWith("file:")||
                url.startsWith("mailto:") ||
                url.startsWith("tel:")|| url.startsWith("sms:")|| url.startsWith("intent:")) {
            return super.shouldInterceptRequest(view, url);
        }
// extract domain or none

        boolean block = false;
        // set when blocked because the menu or load panel is open
        boolean menuBlocked = false;
        // Log text is cut to 60 characters plus "..." so long data or query URLs stay readable.
        String logUrl = (url.length() > 60) ? url.substring(0, 60) + "..." : url;
        String domain = mainActivity.getDomain(url);

       // While the menu or load panel is open, only domains already in domains may still load, so
       // the current page keeps working but no new third party is contacted. menuBlocked marks
       // this block as temporary so the domain is not listed as blocked.
       if (!domain.equals(currentdomain)
                && (mainActivity.menuopen || mainActivity.loadopen)) {
           if (!domains.contains(domain)) {
               Log.d("intercepted", "mainActivity.menuopen/loadopen " + domain);
               block = true;
               menuBlocked = true;
           }
       }

        // Restrict mode blocks every domain except currentdomain, even ones already in domains.
        if (!domain.equals(currentdomain) && mainActivity.restrictmode) {
            Log.d("intercepted", "restrictmode " + domain);
            block = true;
        }

        // This is a contains test on the whole blacklist text, so a domain is blocked whenever its
        // text occurs anywhere in it.
        if (domain!=null&& domain.length()>1 && mainActivity.blacklist.contains(domain)) {
            Log.d("intercepted", "blacklist " + domain);
            block = true;
        }

        // block facebook plugins
        if (domain!=null&& domain.length()>1 && " facebook.com facebook.net ".contains(" "+domain+" ")) {
            if (url.contains("/plugins")) block = true;
        }

        if (block) {
            // In restrict mode blocked domains go into domains instead of blocked; outside it,
            // blocked gets each blacklist or plugin domain once.
            if (!mainActivity.restrictmode&& domain!=null&&!blocked.contains(domain)
            && !menuBlocked) blocked.add(domain);
            if (mainActivity.restrictmode&& domain!=null&&!domains.contains(domain)) domains.add(domain);
            Log.d("Bof", "intercepted " + logUrl);
            // cancel by sending nothing
            return new WebResourceResponse("text/plain", "UTF-8",null);
        }
        else {
            // Only allowed third-party domains are added, once each; the page's own domain is
            // never listed.
            if (domain !=null&& !domain.equals(currentdomain) && !domains.contains(domain)) {
                domains.add(domain);
                Log.d("Bof", "domains + "+domain);
            }
            return super.shouldInterceptRequest(view, url);
        }
    }
    /**
     * Called on each navigation so the lists describe only the new page. A null or empty url gives
     * an empty currentdomain, so on internal pages every real domain counts as third-party.
     */
    public void setCurrentDomain(String url) {
        domains.clear();
        blocked.clear();
        if (url != null && !url.isEmpty()) {
            currentdomain = mainActivity.getDomain(url);
        } else {
            currentdomain ="";
        }
        Log.i("Bof", "currentdomain: "+ currentdomain);

    }

    /**
     * Writes the blacklist text to fn, overwriting any existing file, then asks the media scanner
     * to index it so other apps can see it. Failures are shown as a toast with the exception
     * message.
     */
    public void writeBlacklist(String fn) {

        File file = new File(fn);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mainActivity.blacklist.getBytes());
            out.close();
            String[] paths= {fn};
            MediaScannerConnection.scanFile(mainActivity.getApplicationContext(), paths, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            mainActivity.ShowToast("Err: "+e.getMessage(), true);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // return true to intercept, false to let webview load
        if (url.startsWith("mailto:")) {
            // substring(7) drops "mailto:" and passes the rest as the address; the tel: and sms:
            // branches drop 4 characters the same way.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url.substring(7), null));
            mainActivity.startActivity(Intent.createChooser(intent, "Email"));
            return true;
        }
        else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", url.substring(4), null));
            mainActivity.startActivity(Intent.createChooser(intent, "Phone"));
            return true;
        }
        else if (url.startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", url.substring(4), null));
            mainActivity.startActivity(Intent.createChooser(intent, "SMS"));
            return true;
        }
        else if (url.startsWith("geo:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mainActivity.startActivity(Intent.createChooser(intent, "Geo"));
            return true;
        }
        else if (url.startsWith("intent:")) {
            try {
                // The parsed intent gets the BROWSABLE category and loses its explicit component
                // and selector, so it resolves only through its action, data and categories. A
                // parse or start failure shows "Link error" and the URL is still consumed.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                mainActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                mainActivity.ShowToast("Link error", false);
            }
            return true;
        }
        else if (url.equals("http://bof.bof/bof_blacklist.txt")) {
            File cac = new File(mainActivity.initrep+"/bof");
            if(!cac.exists()){
                cac.mkdir();
            }
            String fn = mainActivity.initrep+"/bof/bof_blacklist.txt";
            writeBlacklist(fn);
            view.loadUrl("file://"+fn);
            mainActivity.ShowToast("bof/bof_blacklist.txt", false);
            return true;
        }
        else if(url.equals("http://bof.bof/edit_shortcuts")) {
            // The internal shortcut and download pages load with an empty currentdomain.
            setCurrentDomain(null);
            mainActivity.myWebView.loadUrl("file:///android_asset/editshortcuts.html");
            return true;
        }
        else if(url.equals("http://bof.bof/downloads")) {
            setCurrentDomain(null);
            mainActivity.myWebView.loadUrl("file:///android_asset/downloads.html");
            return true;
        }
        else if(url.startsWith("http://bof.bof/")) {
            setCurrentDomain(null);
            url=url.replace("http://bof.bof/", "file://");
            view.loadUrl(url);
            return true;
        }
        else if(url.startsWith("http://link.bof/")) {
            setCurrentDomain(null);
            String base = mainActivity.initrep+"/bof/";
            url=url.replace("http://link.bof/", "file://"+base);
            view.loadUrl(url);
            return true;
        }
        else if(url.endsWith(".bofpak")) {
            mainActivity.installBofPak(url);
            return true;
        }
        else {
            // The target's domain becomes first-party before WebView loads it, so its own
            // subresources are not treated as third-party. Other schemes open in a chooser; if
            // starting it throws, false lets WebView try the URL itself.
            setCurrentDomain(url);
            if (url.startsWith("https:") || url.startsWith("http:") || url.startsWith("ws:") || url.startsWith("wss:")) {
                return false;
            } else try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mainActivity.startActivity(Intent.createChooser(intent, "Link"));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
    }
        @Override
        public void onLoadResource (WebView view,  String url){
            super.onLoadResource(view, url);
        }

        /**
         * moreThanMain is set once any page other than the listing page and loadedUrl finishes;
         * nothing here sets it back.
         */
        @Override
        public void onPageFinished (WebView view, String url){
                Log.d("PageFinished", url);

                if (!mainActivity.moreThanMain
                    && !"file:///android_asset/listingurl.html".equals(url)
                        && !mainActivity.loadedUrl.equals(url)
                    )
                    mainActivity.moreThanMain = true;
                mainActivity.authShortcutList = mainActivity.isDefaultFirstPage();

                mainActivity.setLoading (false);

                // Empty, missing or data: titles are replaced by the app name.
                String title = view.getTitle();
                if (title == null || title.equals(""))
                    mainActivity.setTitle ("Bof");
                else if (title.startsWith ("data:"))
                    mainActivity.setTitle ("Bof");
                else
                    mainActivity.setPageTitle (title);

                super.onPageFinished (view, url);


            // The host is the text between "://" and the next "/". A URL with no "/" after the
            // host makes substring throw; the catch logs it and no script runs.
            if (url.startsWith("http")) {
                try {
                    url=url.substring(url.indexOf(":")+3);
                    String host=url.substring(0,url.indexOf("/"));
                    Log.d("Bof", "contentScript? "+host);
                    while(!host.isEmpty()) {
                        String script = mainActivity.contentScripts.get(host);
                        if (script != null) {
                            // remove comments
                            String prog = script.replaceAll("(?<!:)//[^\n]*\n", "");
                            // remove CR LF
                            prog = prog.replace('\n', ' ').replace('\r', ' ');
                            Log.d("Bof", "contentScript: " + host);
                            view.loadUrl("javascript:" + prog);
                        }
                        int idx=host.indexOf(".");
                        if( idx>0) host=host.substring(idx+1);
                        else host="";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            }



   /**
    * Resets title, page title, loading state and stay-on before the new page starts loading.
    */
   @Override
    public void onPageStarted (WebView view,  String url, Bitmap favicon) {
           Log.d("PageStarted", url);
           mainActivity.authShortcutList = mainActivity.isDefaultFirstPage(url);
           updatePageName(url);

           mainActivity.clearStayOn();

           mainActivity.pagetitle = "";
           mainActivity. setTitle (mainActivity.getString (R.string.loading));
           mainActivity.setLoading(true);


        super.onPageStarted (view, url, favicon);
    }

    void updatePageName(String url) {
        mainActivity.pageName = null;
        if (url.startsWith ("file:")) {
            int pos = url.lastIndexOf ('/');
            if (pos > 0) {
                String shortUrl = url.substring (pos + 1);
                int posDot = shortUrl.indexOf (".");
                if (posDot > 0) shortUrl = shortUrl.substring (0, posDot);
                mainActivity.pageName = shortUrl;
            }
        }
    }


    @Override
    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest (view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest (WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest (view, realm, account, args);
    }

    @Override
    public void onFormResubmission (WebView view, Message dontResend, Message resend) {
        super.onFormResubmission (view, dontResend, resend);
    }

    /**
     * Shows the error code and description and turns the loading indicator off.
     */
    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText (mainActivity, "Error " + errorCode + " " + description, Toast.LENGTH_SHORT).show();
        mainActivity.setLoading (false);
        super.onReceivedError (view, errorCode, description, failingUrl);
    }

}
