/*
 * Connects a WebView page and a websocket link to device features: speech, file storage, text
 * download, shortcuts and settings. The constructor builds the four feature helpers and registers
 * two MsgBroker receivers. The "webview" receiver turns each message into a javascript call in the
 * page. The "websocket" receiver sends each message out through featureWS, as a quoted array or,
 * for "loadwav:" callbacks, as a base64 WAV. Text arriving on the websocket is split into a
 * command and an argument and dispatched to speech. Page calls that speak or change views post
 * their work with runOnUiThread, since bridge methods are invoked off the UI thread.
 */
package com.melrono.browser;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import calrotor.msging.MsgBroker;
import calrotor.msging.MsgReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BofWebAppAndroid
{
    private WebView     myWebView;
    private MainActivity mainActivity;
    private Context     mContext;

    protected FeatureTTS     featureTTS;
    private FeatureNetwork  featureNetwork;
    private FeatureFile     featureFile;
    private FeatureWS       featureWS;



    /**
     * These ids are the MsgBroker keys of the two receivers below; writeTTS and writeTTSws pass
     * one of them to FeatureTTS to choose where its callback is routed.
     */
    private static final String receiverWebViewId = "webview";
    private static final String receiverWebsocketId = "websocket";


    BofWebAppAndroid(MainActivity ma, WebView wa)
    {
        mainActivity = ma;
        myWebView = wa;
        mContext = ma.getApplicationContext();

        featureTTS = new FeatureTTS(mainActivity);
        featureNetwork = new FeatureNetwork(mainActivity);
        featureFile = new FeatureFile(mainActivity);
        featureWS = new FeatureWS(mainActivity);


        // messages for the webview are turned into a javascript call: func("arg1","arg2",...)
        MsgReceiver webViewReceiver = new MsgReceiver()
        {
            @Override
            public void onMsgReceived(final ArrayList<String> msg)
            {
                // View.post moves the work onto the UI thread, which loadUrl requires; the broker
                // may deliver on any thread.
                myWebView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (msg == null)
                            return;
                        if (msg.size() < 1)
                            return;
                        // Element 0 is the function name and is used unescaped; the rest become
                        // quoted arguments. For example, cb, x, y becomes javascript:cb("x","y");
                        // and a list holding only cb becomes javascript:cb();.
                        String jsfunc = "javascript:" + msg.get(0) + "(";

                        for (int i = 1; i < msg.size(); i ++)
                        {
                            if (i > 1)
                                jsfunc += ",";

                            jsfunc += "\"" + escapeStr(msg.get(i)) + "\"";
                        }

                        jsfunc += ");";

                        myWebView.loadUrl(jsfunc);

                    } // end run
                });

            } // end onMsgReceived
        };
        MsgBroker.addReceiver(receiverWebViewId, webViewReceiver);


        MsgReceiver websocketReceiver = new MsgReceiver()
        {
            @Override
            public void onMsgReceived(final ArrayList<String> msg)
            {
                if (msg == null)
                    return;

                if (msg.size() > 0)
                {
                    // The loadtts websocket command registers "loadwav:<id>" as its callback
                    // message, so that message arrives here once the WAV has been written.
                    if (msg.get(0).startsWith("loadwav:"))
                    {
                        // Drops the 8-character "loadwav:" prefix: "loadwav:greet" gives "greet".
                        String txtwav = msg.get(0).substring(8);
                        String wavb64 = featureFile.readBase64File("loadtts.wav");
                        Log.d("TTS", "loadtts " + (wavb64 != null));
                        if (wavb64 != null)
                        {
                            // Reply looks like "id:greet data:audio/x-wav;base64,..." so the
                            // client can match audio to its request. If the file cannot be read,
                            // control falls through and the message is sent as a plain array
                            // instead.
                            featureWS.sendMessage("id:" + txtwav + " data:audio/x-wav;base64," + wavb64);
                            return;
                        }
                    }
                }

                // Builds a bracketed, comma-separated list of escaped strings, e.g. ["writetts
                // done"]; an empty message gives [].
                String m = "[";

                for (int i = 0; i < msg.size(); i ++)
                {
                    if (i > 0)
                        m += ", ";

                    m += "\"" + escapeStr(msg.get(i)) + "\"";
                }

                m += "]";

                featureWS.sendMessage(m);

            } // end onMsgReceived
        };
        MsgBroker.addReceiver(receiverWebsocketId, websocketReceiver);

        // Text arriving on the websocket is split at its first space into command and argument.
        featureWS.setMsgHandler(new FeatureWS.MsgHandler()
        {
            @Override
            public void onMessage(String msg)
            {
                if (msg == null)
                    return;

                String cmd = null;
                String txt = null;
                int p = msg.indexOf(' ');

                // p > 0 means a message that starts with a space (p == 0) counts as having no
                // argument. For example, "playtts hello world" gives cmd "playtts" and txt "hello
                // world".
                if (p > 0)
                {
                    txt = msg.substring(p + 1);
                    cmd = msg.substring(0, p);
                }
                else
                    cmd = msg;

                if (cmd.equals("playtts"))
                {
                    if (txt != null)
                        playTTS(txt);
                }
                if (cmd.equals("writetts"))
                {
                    if (txt != null)
                        writeTTSws(txt, "writetts.wav", "writetts done");
                }
                if (cmd.equals("loadtts"))
                {
                    // loadtts needs "<id> <text>": "greet Hello there" gives txtwav "greet" and
                    // wavtext "Hello there". Without an inner space the command does nothing.
                    if (txt != null && txt.indexOf(' ') > 0)
                    {
                        int p1 = txt.indexOf(' ');
                        String txtwav = txt.substring(0, p1);
                        String wavtext = txt.substring(p1 + 1);
                        writeTTSws(wavtext, "loadtts.wav", "loadwav:" + txtwav);
                        return;
                    }
                }
                // readtts ignores any argument and returns writetts.wav, so a client sends
                // writetts, waits for "writetts done", then sends readtts.
                if (cmd.equals("readtts"))
                {
                    String wavb64 = featureFile.readBase64File("writetts.wav");
                    Log.d("TTS", "readtts " + (wavb64 != null));
                    if (wavb64 != null)
                    {
                        Log.d("TTS", "b64 > " + wavb64.length());
                        featureWS.sendMessage("data:audio/x-wav;base64," + wavb64);
                    }
                }

            }
        });

    } // end constructor

    /**
     * Backslashes are doubled first so the backslashes added for newline, carriage return and
     * quote are not doubled again. For example, a"b\ becomes a\"b\\. Only these four characters
     * change, and null is returned as null.
     */
    public static String escapeStr(String str)
    {
        if (str == null)
            return str;

        String str2 = str;
        str2 = str2.replace("\\", "\\\\");
        str2 = str2.replace("\n", "\\n");
        str2 = str2.replace("\r", "\\r");
        str2 = str2.replace("\"", "\\\"");

        return str2;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops
     * /x/bof2 from matching /x/bof. The directory itself does not count as inside, and an
     * IOException yields false.
     */
    static boolean isInsideDir(File dir, File f)
    {
        try
        {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return f.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @JavascriptInterface
    public void showToast(final String toast)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void showText(final String txt)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Replaces the current page with the given text, shown as plain UTF-8.
                myWebView.loadData(txt, "text/plain; charset=UTF-8" ,null);
            }
        });
    }

    @JavascriptInterface
    public void playTTS(final String txt)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                System.out.println("TTS: " + txt);
                featureTTS.playTTS(txt);
            }
        });

    }

    /**
     * cbFunc and cbId are handed to FeatureTTS with the webview receiver id. A message routed
     * there with this list would become the call cbFunc("cbId", ...).
     */
    @JavascriptInterface
    public void writeTTS(final String txt, final String name, final String cbFunc, final String cbId)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<String> args = new ArrayList<>();
                 args.add(cbFunc);
                 args.add(cbId);
                featureTTS.writeTTS(txt, name, receiverWebViewId, args);
            }
        });
    }

    /**
     * Websocket counterpart of writeTTS, used by the command handler. cbMsg is the only list item,
     * so the websocket receiver sees it as element 0, e.g. "loadwav:greet".
     */
    public void writeTTSws(final String txt, final String name, final String cbMsg)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<String> args = new ArrayList<>();
                args.add(cbMsg);
                featureTTS.writeTTS(txt, name, receiverWebsocketId, args);
            }
        });
    }

    @JavascriptInterface
    public void setTTSpitch(final String txt)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                featureTTS.setTTSpitch(txt);
            }
        });
    }

    @JavascriptInterface
    public void setTTSspeed(final String txt)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                featureTTS.setTTSspeed(txt);
            }
        });
    }

    @JavascriptInterface
    public void setTTSvoice(final String txt)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                featureTTS.setTTSvoice(txt);
            }
        });
    }

    @JavascriptInterface
    public void autoTTS(final String txt)
    {
        // A null or blank argument falls back to the clipboard. That text is read here, off the UI
        // thread, and is not trimmed; an empty clipboard gives "".
        String t = txt;
        if (t == null)
            t = "";

        t = t.trim();
        if (t.length() == 0)
        {
            // no text given: speak the clipboard content
            ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence clip = clipboard.getText();
            t = (clip == null) ? "" : clip.toString();
        }

        final String txt2 = t;

        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                System.out.println("TTS: " + txt2);
                featureTTS.playTTS(txt2);
            }
        });

    }

    @JavascriptInterface
    public void autoTTSWS()
    {
        // Incoming websocket text is handled by the MsgHandler set in the constructor.
        featureWS.startConnection();
    }

    @JavascriptInterface
    public void autoTTSWSstop()
    {
        featureWS.stopConnection();
    }


    @JavascriptInterface
    public String getDownloads()
    {
        // Calls gated on authShortcutList return "" or do nothing when it is unset, so the page
        // cannot tell a refusal from an empty result.
        if (!mainActivity.authShortcutList)
            return "";

        return DownloadManager.getCurrentDownloads();
    }

    @JavascriptInterface
    public String stopDownload(String dlid)
    {
        if (!mainActivity.authShortcutList)
            return "";
        DownloadManager.stopDownload(dlid);
        return "OK";
    }

    @JavascriptInterface
    public String viewDownloadDir()
    {
        if (!mainActivity.authShortcutList)
            return "";
        mainActivity.viewDLFile();
        return "OK";
    }

    @JavascriptInterface
    public String getShorcuts()
    {
        if (!mainActivity.authShortcutList)
            return "";

        return mainActivity.listShorcuts();
    }

    @JavascriptInterface
    public void deleteShorcut(String id)
    {
        if (!mainActivity.authShortcutList)
            return;
        File bofdir = mainActivity.getBofDir();
        if (!bofdir.exists() || !bofdir.isDirectory())
            return;

        // The file name is id + ".url". isInsideDir rejects ids such as "../notes" that resolve
        // outside bofdir.
        File f = new File(bofdir, id + ".url");
        if (isInsideDir(bofdir, f) && f.exists())
        {
            f.delete();
        }
    }

    @JavascriptInterface
    public void updateShorcut(String id, String link, String text)
    {
        if (!mainActivity.authShortcutList)
            return;
        File bofdir = mainActivity.getBofDir();
        if (!bofdir.exists() || !bofdir.isDirectory())
            return;

        // The old file is removed only if it exists inside bofdir; the new shortcut is saved
        // either way.
        File f = new File(bofdir, id + ".url");
        if (isInsideDir(bofdir, f) && f.exists())
        {
            f.delete();
        }

        mainActivity.saveShortcut(text, link, false);

    }

    @JavascriptInterface
    public boolean switchRestrict()
    {
        // Without authorisation the current value is returned and nothing changes; otherwise the
        // flag is flipped and persisted.
        if (!mainActivity.authShortcutList)
            return mainActivity.restrictmode;

        mainActivity.restrictmode = ! mainActivity.restrictmode;
        mainActivity.saveSettings();
        return mainActivity.restrictmode;
    }

    @JavascriptInterface
    public boolean getRestrict()
    {
        return mainActivity.restrictmode;
    }

    @JavascriptInterface
    public boolean switchZoom()
    {
        if (!mainActivity.authShortcutList)
            return mainActivity.zoomenabled;

        // The flag flips at once and its new value is returned before the posted UI work runs.
        // setInitialScale(0) returns the page to the default scale.
        mainActivity.zoomenabled = ! mainActivity.zoomenabled;

        mainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                myWebView.getSettings().setBuiltInZoomControls(mainActivity.zoomenabled);
                myWebView.setInitialScale(0);
                mainActivity.saveSettings();
            }
        });

        return mainActivity.zoomenabled;
    }

    @JavascriptInterface
    public boolean getZoom()
    {
        return mainActivity.zoomenabled;
    }

    @JavascriptInterface
    public boolean getFullScreen()
    {
        return mainActivity.fullscreen;
    }

    @JavascriptInterface
    public boolean setFullScreen(boolean newfs)
    {
        // While pageName is null the request is ignored and the current value returned;
        // changedFullscreen runs only on an actual change.
        if (mainActivity.pageName == null)
            return mainActivity.fullscreen;

        if (mainActivity.fullscreen != newfs)
        {
            mainActivity.fullscreen = newfs;
            mainActivity.changedFullscreen();
        }

        return mainActivity.fullscreen;
    }

    @JavascriptInterface
    public boolean getCookiesDenied()
    {
        return mainActivity.cookiesdenied;
    }

    @JavascriptInterface
    public boolean setCookiesDenied(boolean newcookiesdenied)
    {
        if (mainActivity.pageName == null)
            return mainActivity.cookiesdenied;

        if (mainActivity.cookiesdenied == newcookiesdenied)
            return mainActivity.cookiesdenied;

        // CookieManager takes the opposite sense: denied true means accept false.
        mainActivity.cookiesdenied = newcookiesdenied;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(! mainActivity.cookiesdenied);

        return mainActivity.cookiesdenied;
    }

    @JavascriptInterface
    public boolean saveTextFile(String path, String txt)
    {
        // The file calls pass straight to FeatureFile. readBase64File is also what the websocket
        // path uses for loadtts.wav and writetts.wav.
        return featureFile.saveTextFile(path, txt);
    }

    @JavascriptInterface
    public String readTextFile(String path)
    {
        return featureFile.readTextFile(path);
    }

    @JavascriptInterface
    public boolean saveFileBase64(String filename, String b64)
    {
        return featureFile.saveFileBase64(filename, b64);
    }

    @JavascriptInterface
    public boolean deleteFile(String filename)
    {
        return featureFile.deleteFile(filename);
    }

    @JavascriptInterface
    public String fileList()
    {
        return featureFile.fileList();
    }

    @JavascriptInterface
    public String readBase64File(String filename)
    {
        return featureFile.readBase64File(filename);
    }

    @JavascriptInterface
    public String updateBof()
    {
        try
        {
            // Opens an external search page through ACTION_VIEW. A failure, such as no app to
            // handle it, is only logged, and "" is always returned.
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appteka.store/list/?query=BOF")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }


    @JavascriptInterface
    public void downloadText(String url, final String callback, final String errorCallback)
    {
        // callback and errorCallback are names the page passes and FeatureNetwork receives
        // unchanged.
        featureNetwork.downloadText(url, callback, errorCallback);
    }

    @JavascriptInterface
    public String stayOn(final String val)
    {
        // Returns null while pageName is null, otherwise "" once the change is posted.
        if (mainActivity.pageName == null)
            return null;
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean stay = true;
                // Only the exact string "false" clears stay-on. Null, "FALSE" or any other value
                // calls mustStayOn, because the comparison is case-sensitive.
                if ((val != null) && "false".equals(val))
                    stay = false;
                if (stay)
                    mainActivity.mustStayOn();
                else
                    mainActivity.clearStayOn();
            }
        });

        return "";
    }

} // end class BofWebAppAndroid
