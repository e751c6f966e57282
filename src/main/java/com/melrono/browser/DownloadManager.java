/*
 * Handles downloads from the WebView. onDownloadStart works out a file name from the URL, content
 * type and Content-Disposition, then passes it with the URL to MainActivity.saveAs. downloadFile
 * fetches the content on its own thread into initrep/bof/dl, decoding data: URIs in memory through
 * dataParse instead of using the network. Running downloads are tracked by name in the static
 * currentDls list, and stopDownload cancels one by setting the shared downloadStop name, which the
 * copy loop checks before each read. Progress goes through the NotificationUpdater returned by
 * MainActivity.startDownloadNotif.
 */
package com.melrono.browser;

import android.media.MediaScannerConnection;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadManager implements DownloadListener {

    MainActivity mainActivity;

    DownloadManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /* downloadName mgnt */
    protected static ArrayList<String> currentDls = new ArrayList<>(); // simply downloads names
    /**
     * Volatile so the download thread sees a value set from another thread. Only one name can be
     * marked for stopping at a time.
     */
    public static volatile String downloadStop; // name of the download to stop

    @Override
    public void onDownloadStart(String url,  String userAgent,  String contentDisposition,
                                String mimeType,  long contentLength) {
        if (url == null) {
            return;
        }

        // For data: URLs the MIME type is the text between "data:" and the first ';': in
        // data:image/png;base64,... the ';' is at index 14, giving image/png. It is used only if
        // the ';' falls before index 100.
        if (url.startsWith("data:")) {
            int pos=url.indexOf(";");
            if (pos >0 && pos < 100)
                mimeType=url.substring(5, pos); }

        String ext = "";
        if (mimeType!=null) ext=MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        String s="file";
        if((url.startsWith("http") || url.startsWith("ftp"))) {
            int p = url.lastIndexOf("/");
            if (p>0 && p < url.length()-1) s=url.substring(p + 1);
        }
        // Content-Disposition takes priority: attachment; filename="r.pdf" gives the text after
        // the first '=' up to ';', with quotes removed, which is r.pdf.
        if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
            s = contentDisposition.substring(contentDisposition.indexOf("=") + 1).split(";")[0];
            s=s.replace("\"", "");
        }
        if (s == null || s.length() == 0) s = "file";

        // The extension is added only if it is missing: name "a" with type application/pdf gives
        // a.pdf. A null extension from MimeTypeMap is skipped here.
        if(ext!= null&& ext.length()>0&&!s.endsWith("."+ext)) s=s+"."+ext;

        mainActivity.saveAs(s, url);
    }

    /**
     * The encoding is the text between the first ';' and the first ',', so only ";plain," and
     * ";base64," are decoded. Anything else, for example a charset parameter in that position or a
     * URI without both marks, returns null.
     */
    public static byte[] dataParse(String datauri) {
        if (datauri == null) {
            return null;
        }
        int p=datauri.indexOf(";");
        int b=datauri.indexOf(",");
        if(p>0&&b>p) {
            String encoding=datauri.substring(p+1,b);
            if(encoding.equals("plain")) return datauri.substring(b+1).getBytes();
            if(encoding.equals("base64")) {
                return Base64.decode(datauri.substring(b + 1),Base64.DEFAULT);
            }
        }
        return null; // no base64 or plain found;
    }


    /**
     * Progress callbacks for one download: setProgress takes the byte count so far, and
     * endNotification is called once when the transfer ends.
     */
    public interface NotificationUpdater {

        void endNotification();

        void setProgress(int value);

    }


    /**
     * Marks the named download for stopping and waits 200 ms so the copy loop can see it; it does
     * not wait for the download to finish.
     */
    public static void stopDownload(String fileName) {
        downloadStop=fileName;
        try {
            Thread.sleep(200);
        }
        catch(Exception e) {}
    }

    protected static synchronized void addDL(String filename) {
        currentDls.add(filename);
    }

    protected static synchronized void removeDL(String filename) {
        currentDls.remove(filename);
    }

    /**
     * Each name is preceded by a tab, so downloads a and b give "\ta\tb"; with none running the
     * result is empty.
     */
    public static synchronized String getCurrentDownloads() {
        StringBuffer st = new StringBuffer();
        for(String dl : currentDls) {
            st.append('\t');
            st.append(dl);
        }
        return st.toString();
    }

    /**
     * Runs on a new thread and registers name in currentDls for its whole run; removeDL runs after
     * both success and failure because the catch does not rethrow.
     */
    protected void downloadFile(final String fileurl, final String name, final boolean forcename) {
        new Thread(new Runnable() {
            public void run() {
                addDL(name);
                try {

                    // default save name in bof/dl dir

                    String s=name; // default name (toast)
                    if (!fileurl.startsWith("data:")) {
                        s = fileurl;
                        int l = s.indexOf('?');
                        if (l > 0) s = s.substring(0, l);
                        l = s.lastIndexOf('/');
                        s = s.substring(l + 1);
                    }

                    if (forcename||s == null || s.length() == 0) s=name;
                    if (s == null) s = "err";
                    // remove quotes (? -> crash)
                    s=s.replaceAll("[^\\w\\.]","");
                    if (s.length() == 0) s = "file";

                    File cac = new File(mainActivity.initrep+"/bof/dl");
                    if(!cac.exists()){
                        cac.mkdirs();
                    }

                    // FileOutputStream replaces any existing file with the same name.
                    File file = new File(cac, s);
                    boolean saved = true;

                    if (!fileurl.startsWith("data:")) {
                        URL url = new URL(fileurl);
                        
                        URLConnection connection = url.openConnection();
                        String cookie = null;

                        final int timeout = 30000;
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);

                        if (connection instanceof HttpURLConnection) {
                            // Cookies come from WebView's CookieManager so the request carries the
                            // same session as the page.
                            cookie = CookieManager.getInstance().getCookie(fileurl);

                            HttpURLConnection httpConnection = (HttpURLConnection) connection;
                            if (cookie != null) {
                                httpConnection.setRequestProperty("Cookie", cookie);
                            }
                        }

                        try (InputStream is = connection.getInputStream();
                             FileOutputStream fos = new FileOutputStream(file)) {
                            long current = 0;

                            // getContentLength returns -1 when the server sends no length.
                            final int length = connection.getContentLength();
                            final NotificationUpdater notificationUpdater = mainActivity.startDownloadNotif(file.getName(),length);
                            long lastTimeMillis = System.currentTimeMillis();
                            byte buffer[] = new byte[65536];
                            int bufferLength;

                            try {
                                // downloadStop is checked before each read, so a stop takes effect
                                // within one 64 KB buffer. Progress updates are limited to one per
                                // 500 ms.
                                for (bufferLength = 0; !name.equals(downloadStop) && (bufferLength = is.read(buffer)) > 0; ) {
                                    fos.write(buffer, 0, bufferLength);
                                    current += bufferLength;

                                    final long time = System.currentTimeMillis();
                                    if (time > 500 + lastTimeMillis) {
                                        notificationUpdater.setProgress((int) current);
                                        lastTimeMillis = time;
                                    }
                                }
                            } finally {
                                // The finally ends the notification even when reading throws or
                                // the download is stopped.
                                notificationUpdater.endNotification();
                            }
                        }
                    }

                    else {
                        // data:

                        byte[] data = dataParse(fileurl);
                        if (data != null) {
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                fos.write(data, 0, data.length);
                            }
                        }
                        else saved=false;
                    }

                    // On stop the marker is cleared, so a later download with the same name is not
                    // cancelled, and the partial file is deleted.
                    if (name.equals(downloadStop)) {
                        downloadStop = null;
                        try {file.delete();}
                        catch(Exception e) {e.printStackTrace();}
                    }
                    else {
                        if (saved) {
                            mainActivity.ShowToast(mainActivity.getResources().getString(R.string.saved) + "bof/dl/" + s, false);
                            String[] paths = {file.getPath()};
                            MediaScannerConnection.scanFile(mainActivity.getApplicationContext(), paths, null, null);
                        } else
                            mainActivity.ShowToast(mainActivity.getResources().getString(R.string.notsaved) + "bof/dl/" + s, false);
                    }
                } catch (final Exception e) {
                    // Any failure, including a bad URL or a timeout after 30 s, is reported as a
                    // toast.
                    mainActivity.ShowToast ("Err: "+e.getMessage(), true);
                }

                removeDL(name);
            }
        }).start();
    }
}
