/*
 * Runs a single-screen web browser around one WebView, wiring it to client, chrome, download and
 * JavaScript-bridge helpers and to dialogs for links, page info, history, files, privacy and
 * settings. onCreate reads the stored settings before building the WebView so that zoom and cookie
 * choices apply from the start, then setPathFromIntent decides what to load: a bundled start page,
 * a local file, a saved .url shortcut or a web address. A space-separated host blacklist and a
 * per-host set for blocking script dialogs are kept in fields and written to two SharedPreferences
 * files after each change. Shortcuts, downloaded packs and auto-injected scripts live under a bof
 * folder in external storage, and onResume does first-run setup there once write permission is
 * granted.
 */
package com.melrono.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calrotor.utils.PermissionsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The activity is itself the key, system-UI-visibility and touch listener for the WebView;
 * onCreate registers it for all three, and the handlers share the fullscreen and loading fields.
 */
public class MainActivity extends Activity implements View.OnKeyListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener {
	
	/**
	 * Settings live in the first preferences file; the script-dialog block list is stored
	 * separately in the second, under the key list.
	 */
	public final static String PREFS_NAME = "BofBorwserPrefs";
	public final static String JSBLOCKED_PREFS = "BofJsBlocked";

	/**
	 * Request codes passed to the file chooser and matched in onActivityResult: the first answers
	 * the single-Uri callback, the second the Uri-array callback.
	 */
	public static int FILECHOOSER_RESULTCODE=941527;
	public static int FILECHOOSER_RESULTCODE_NEW=171031;
	
	private RelativeLayout mainLayout;
	private LinearLayout searchLayout;
	private EditText etSearch;
	private ProgressBar loadingBar;
	protected WebView myWebView;
	
	/**
	 * Space-separated host names. This literal is only the default: loadSettings replaces it with
	 * the stored copy, addToBlacklist and removeBlacklist edit it as a plain string, and
	 * loadBlacklist can overwrite it wholesale from a file. Membership tests in this class use
	 * String.contains rather than splitting the string into tokens.
	 */
	public String blacklist = "sharethis.com smartadserver.com estat.com google-analytics.com googlesyndication.com googleadservices.com googletagservices.com doubleclick.net " +
		"cpmstar.com quantserve.com widespace.com fastclick.net mgid.com scorecardresearch.com rubiconproject.com pub2srv.com everestads.net sam4m.com adnxs.com " +
		"addthis.com ads.yahoo.com horyzon-media.com edi7.lu ebz.io leguide.com mediaplex.com teads.tv ezakus.net chartbeat.com outbrain.com weborama.fr ligatus.com mediabong.com " +
		"cxense.com cedexis.com stickyadstv.com nuggad.net visualrevenue.com sascdn.com adtech.de adtechus.com statcounter.com oclaserver.com adcash.com viviral.com mobvertising.net " +
		"baidu.com kixer.com gaseview.com krxd.net prm-native.com ad132m.com chitika.com komli.asia admaxserver.com exoclick.com pubmatic.com adleadevent.com linezing.com " +
		"upload2.co adzerk.net bebi.com madadsmedia.com optimizely.com adoptima.com komoona.com trackerrmedia.com mobileappsupdates.com revsci.net kameleoon.com wysistat.com " +
		"novadune.com amazon-adsystem.com yieldmo.com advertising.com tynt.com ultimedia.com pagefair.com pagefair.net adap.tv facebook.net basilic.io emailretargeting.com pubnation.com " +
		"smaato.net gametracker.com xiti.com disqus.com castplatform.com adlpartner.com bootstrapcdn.com com-1prize4you.com taboola.com brightcove.com criteo.net commander1.com " +
		"syndication.twitter.com syndication.twimg.com criteo.com animetoon.tv spendcrazy.net game-advertising-online.com po.st slingpic.com juicyads.com skimresources.com " +
		"serving-sys.com zanox.ws zanox.com msvp.net broadcast.pm chitika.net adk2x.com wwwpromoter.com onclickads.net zoho.com sitemeter.com sitestat.com qsstats.com aeriagames.com " +
		"2mdn.net elasticad.net servebom.com ad6media.fr cpx.to jwpltx.com revcontent.com answers.com zerohedge.com infolinks.com brentsmedia.com trackmytrafficc.biz talk915.pw " +
		"evangmedia.com shangjiamedia.com bidvertiser.com mixplugin.com clksite.com eclkmpsa.com adsafeprotected.com omnitagjs.com adikteev.com r66net.com adsrvr.org openx.net " +
		"bounceexchange.com 4wmarketplace.com 4wnet.com a3cloud.net acxiom.co.uk adbrain.com adbrn.com additionplus.com adform.com adform.net adition.com ad-serverparc.nl admeta.com " +
		"adobe.com everesttech.net adroll.com adserverpub.com affectv.co.uk affec.tv affili.net ad-srv.net aggregateknowledge.com agkn.com amazon.co.uk amobee.com amgdgt.com aol.co.uk " +
		"privacy.aol.com houseofkaizen.com atlassolutions.com atdmt.com audiencescience.com bannerconnect.net blinkx.com bluekai.com brandcrumb.com captify.co.uk collective.com " +
		"collective-media.net conversantmedia.com conversantmedia.fr crimtan.com ctnsnet.com deltaprojects.com digitize.ie exelate.com tribalfusion.com eyeota.com eyeota.net ezakus.com " +
		"flashtalking.com flxone.com flx1.com fonecta.fi gamned.com adbutter.net google.co.uk g.doubleclick.net ignitionone.com netmng.com infectiousmedia.com intentmedia.net ipromote.com " +
		"kupona.de heias.com lagardere-pub.com a2dfp.net ligatus.de linkedin.com ads.linkedin.com liverail.com lotame.com crwdcntrl.net mxptint.net mediaiqdigital.com mediamath.com " +
		"mathtag.com mediascale.de metrigo.com live.com mobile.de mode.com modemediacorp.com glam.com mythings.com audiencemanager.de neory.com nextperformance.com nugg.ad plista.com " +
		"programattik.com publicidees.com quantcast.com quisma.com quisma.com:81 radiumone.com gwallet.com rocketfuel.com rfihub.com runads.com rundsp.com schober.de semasio.com " +
		"semasio.net sizmek.com optout.skimresources.com sociomantic.com solocalxchange.com specificmedia.co.uk adviva.net switchconcepts.com swid.switchads.com tapad.com temelio.com " +
		"leadplace.fr thetradedesk.com tubemogul.com turboadv.com turn.com twyn.com undertone.com varickmm.com vmmpxl.com veinteractive.com vibrantmedia.com vibrantmedia.co.uk picadmedia.com " +
		"intellitxt.com videologygroup.com tidaltv.com visualdna.com vivaki.de vtracy.de weborama.com xaxis.com mookie1.com xplosion.de 254a.com ziffdavis.com ladmedia.fr w55c.net " +
		"audiencesquare.com googletagmanager.com measurementapi.com";
	
	/**
	 * True between setLoading(true) and setLoading(false); while set, the back key handled in
	 * onKey stops the current load instead of navigating.
	 */
	protected boolean loading = false;
	/**
	 * menuopen follows the options panel (set in onMenuOpened, cleared in onPanelClosed); loadopen
	 * is raised when one of this class's dialogs is shown and lowered by its dismiss listener or
	 * action buttons.
	 */
	protected boolean menuopen = false;
	protected boolean loadopen = false;
    /**
     * These four switches are saved by saveSettings and restored by loadSettings under keys equal
     * to their names; the values here apply only until stored ones exist.
     */
    protected boolean restrictmode = false;
    protected boolean zoomenabled = true;
    protected boolean ttsenabled = false;
    protected boolean cookiesdenied = false;
    
    protected String defaultPage = "<html><head><style>BODY { font-family: sans-serif;background:#fff; color:#000;	padding: 8px; margin: 4px; } li { margin-bottom:6px; } a { color:#00f; }</style></head><body><script> var lnkto = function(l) { if (l.indexOf(':')<0) l='http://'+l; window.location=l; } </script><form action='' onSubmit='lnkto(this.urli.value);return false;'>URL: <input id=\"urli\" value=\"\"/><input value=\"Go\" type=\"submit\"></form><form action=\"http://www.google.com/search\"><a href=\"http://www.google.com/\">Google</a>: <input autocomplete=\"off\" maxlength=\"2048\" name=\"q\" size=\"14\"> <input name=\"btnG\" value=\"Search\" type=\"submit\"></form><br><div id='shortcuts'></div><script>var l=Android.getShorcuts(); if (l!='') { var lst=l.split('|'); var r=''; for(var i=0;i<lst.length;i++) { var v=lst[i].split('#'); if(v.length>1) r+=\"<li><a href='\"+v[1]+\"'>\"+v[0]+\"</a></li>\"; } document.getElementById('shortcuts').innerHTML=r; }</script></body></html>";
    protected boolean defaultFirstPage = false;
    
    /**
     * While true, listShorcuts returns the shortcut list, and both running .injs files from the
     * file browser and the per-host script-dialog checkbox in displayInfo are disabled.
     */
    protected boolean authShortcutList = true;
    /**
     * When false, the hardware back key in onKeyDown jumps straight to the first history entry
     * instead of stepping back once.
     */
    protected boolean moreThanMain = false;
    
    protected String loadedUrl = "";
    protected String pageName = null;
    
    protected BofWebViewClient webviewClient;

    /**
     * currentvisibility and tm_visibility record the last system UI flags reported and when they
     * arrived; oldvisibility holds the flags to restore when leaving fullscreen, and fsvisibility
     * the flags reapplied while fullscreen is on.
     */
    int currentvisibility = 0;
    int oldvisibility = 0;
    int fsvisibility=View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    long tm_visibility = 0;
    
    boolean fullscreen = false;
    
    protected String pagetitle="";
    AlertDialog saveDialog;
    AlertDialog blConfirmDialog;
    AlertDialog infoDialog = null;    
    AlertDialog linkDialog;
    AlertDialog shorcutDialog;
    
    DownloadManager downloadManager;
    
    /**
     * Post-incremented by startDownloadNotif so each notification from this activity gets its own
     * id, starting at 1.
     */
    private int downloadid = 1;
    final String ACTION_STOP = "bof.download.stop";
    final String EXTRA_NOTIFICATION_ID = "bof.download.notif";
    ComponentName componentNameMBR = null;
    /**
     * Stays true until an onResume finds write permission granted, so first-run setup is retried
     * on later resumes.
     */
    private boolean firstResume = true;
    
    /**
     * initrep is the external storage root; subrep is the folder below it that the file browser
     * shows, kept relative and empty for the root; replst holds the names listed there and
     * lastfile the last local file opened from an intent.
     */
    String path = null;
    String initrep = Environment.getExternalStorageDirectory().getPath();
    String subrep = "";
    protected String[] replst = null;
    String lastfile = "";
    
    /**
     * Bridge object exposed to pages as window.Android; it also owns the text-to-speech feature
     * that the media-button methods start and stop.
     */
    BofWebAppAndroid jsAndroid;
    
    /**
     * Maps a script's base file name to its source text, rebuilt by loadContentScripts from the
     * .injs files in bof/_autojs.
     */
    public HashMap<String,String> contentScripts;
    
    /**
     * Keeps the screen on for as long as this window carries the flag; clearStayOn removes it.
     */
    public void mustStayOn() {
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	Toast.makeText(this, "Stay On", Toast.LENGTH_SHORT).show();
    }
    
    public void clearStayOn() { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    
    public String getDomain(String url) {
    	int d2=url.indexOf('.');
    	int d1 = d2>0 ? url.indexOf('/',d2) : -1;		// Limit on domain
    	String d = d1>0 ? url.substring(0,d1) : "";		// Current page url
    	d1 = d.lastIndexOf('/');						// Trim http://
    	if (d1>0) d=d.substring(d1+1);
    	d2=d.lastIndexOf('.');
    	d1 = d2>0 ? d.substring(0,d2).lastIndexOf('.') : 0;	// Trim sub domain
    	if (d1>0 && d1!=d2) d=d.substring(d1+1);
    	return d;
    }

    /**
     * Routes a file-chooser result to whichever WebView callback is waiting. Results for the newer
     * request code are parsed into a Uri array on Lollipop and later; below that the pending
     * callback is cleared without an answer. For the older code, a cancelled chooser or missing
     * intent delivers null. Each callback is cleared after use so a later chooser starts fresh;
     * any other request code only shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if(requestCode==FILECHOOSER_RESULTCODE_NEW)
      {
        if (null == uploadMessage) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        uploadMessage = null;
      }
      else if (requestCode == FILECHOOSER_RESULTCODE)
      {
        if (null == mUploadMessage) return;
        Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
        Log.i("FILE","result "+result);
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;
        
      }
      else {
    	  try { Toast.makeText(getApplicationContext(), "Failed to upload "+requestCode, Toast.LENGTH_LONG).show(); }
    	  catch (Exception e) { e.printStackTrace(); }
      }

    }

    /**
     * Static, so they are shared by every instance of this activity; onActivityResult answers and
     * clears them.
     */
    public static ValueCallback<Uri> mUploadMessage;
    public static ValueCallback<Uri[]> uploadMessage;
	
	/**
	 * Treats a missing URL or any bundled asset URL as the start page; the no-argument form checks
	 * the WebView's current URL.
	 */
	protected boolean isDefaultFirstPage(String url) {
		return url==null || url.startsWith("file:///android_asset/");
	}
	   
	protected boolean isDefaultFirstPage() {
		String url = myWebView.getUrl();
		return url==null || url.startsWith("file:///android_asset/");
	}
	    
	/**
	 * Posts the toast to the UI thread, so background work such as installBofPak can report
	 * progress and errors through it.
	 */
	public void ShowToast(final String txt,final boolean lng) {
 		runOnUiThread(new Runnable() {
  		      public void run() { Toast.makeText(MainActivity.this, txt, lng ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show(); }
 		});
	}

	/**
	 * Loads the bundled listingurl.html into defaultPage, joining lines without separators; on a
	 * read error defaultPage keeps its inline markup.
	 */
	private void loadDefaultPage() {
		String str = "";
		   try {
		        BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("listingurl.html")));

		        // do reading, usually loop until end of file reading  
		        String mLine ="";
		        while ((mLine = reader.readLine()) != null) {
		        	str += mLine;
		        }
	            reader.close();
	            defaultPage = str;
	            System.out.println(str);
		   } catch (IOException e) {
		    e.printStackTrace();
		   } 
	}
		
	//launch when the app is first started
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Installs a process-wide handler that writes a crash report to bof_crash.txt in external
	    // storage, then passes the throwable to the previously installed handler, or exits with
	    // status 2 if there was none. Failures while writing are swallowed so the original crash
	    // is still forwarded.
	    final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
	    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	    	public void uncaughtException(Thread t, Throwable e) {
	    		if (e!=null) try {
	    			String packageName = getPackageName(); 
	    			File storage = Environment.getExternalStorageDirectory(); 
	    			File file = new File(storage, "bof_crash.txt");
	    			FileWriter ofs = new FileWriter(file);
			    	ofs.write((new Date())+"\n");
			    	ofs.write(BuildConfig.VERSION_NAME+" "+BuildConfig.VERSION_CODE+"\n");
			    	ofs.write(e.getMessage()+"\n");
			    	StackTraceElement[] st = e.getStackTrace();
			    	// Only frames from this app's package are kept, each written as line number,
			    	// class name relative to the package, and method name.
			    	if (st!=null) for (int i=0;i<st.length;i++) {
			    		String cn=st[i].getClassName();
			    		if (cn.startsWith(packageName)) {
			    			ofs.write(st[i].getLineNumber()+" "+cn.substring(packageName.length()+1)+"."+st[i].getMethodName()+"\n");
			    		}
			    	}
			    	ofs.close();           	
	    		} catch (Exception e2) {}
	    		
				if (oldHandler!=null) oldHandler.uncaughtException(t, e);
				else System.exit(2);
			}} );
	    
	    // Settings are read before the WebView is configured because zoomenabled and cookiesdenied
	    // feed straight into its setup below.
	    loadSettings();
	    loadJsDialogBlocked();
	    
	    setContentView(R.layout.activity_main);
	    loadingBar = findViewById(R.id.loadingBar);
	    mainLayout = findViewById(R.id.main_layout);
	    searchLayout = findViewById(R.id.searchBox);
	    etSearch = findViewById(R.id.etSearch);
	    
	    myWebView = findViewById(R.id.webview);
	    WebSettings webSettings = myWebView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setUseWideViewPort(false);
	    webSettings.setBuiltInZoomControls(zoomenabled);
	    webSettings.setDisplayZoomControls(false);
	    
	    // Registered under the name Android, which is how the start-page script, the text-only
	    // menu action and the TTS hook reach native code.
	    jsAndroid = new BofWebAppAndroid(this,myWebView);
	    myWebView.addJavascriptInterface(jsAndroid, "Android");
	    // Third-party cookies are refused on API 21 and later; first-party cookies follow the
	    // stored cookiesdenied choice.
	    if (Build.VERSION.SDK_INT>=21) CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, false);
		CookieManager.getInstance().setAcceptCookie(!cookiesdenied);
	    
	    webviewClient = new BofWebViewClient(this);
	    myWebView.setWebViewClient(webviewClient);
	    
	    myWebView.setWebChromeClient(new BofWebChromeClient(this));
	    myWebView.setOnKeyListener(this);
	    myWebView.setOnSystemUiVisibilityChangeListener(this);
	    myWebView.setOnTouchListener(this);
	    
	    downloadManager = new DownloadManager(this);
	    myWebView.setDownloadListener(downloadManager);
	    
	    registerForContextMenu(myWebView);
	    
	    // Must run after the web client exists, because it tells webviewClient the current domain
	    // before loading the first page.
	    setPathFromIntent(getIntent());
	    
	    WebIconDatabase.getInstance().open(this.getDir("icons", MODE_PRIVATE).getPath());
	    
	    // Pressing the keyboard action in the search box searches forward, the same as the down
	    // button.
	    etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { searchJS(false); return true; }});
	    
	    Button btnFindDown = findViewById(R.id.btnFindDown);
	    btnFindDown.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { searchJS(false); } });
	    Button btnFindUp = findViewById(R.id.btnFindUp);
	    btnFindUp.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { searchJS(true); } });
	    Button btnClose = findViewById(R.id.btnClose);
	    btnClose.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) { searchHide(); } });
	}
	
	/**
	 * Returns false when either INTERNET or WRITE_EXTERNAL_STORAGE is not granted on Android M and
	 * later; on older releases it returns true without checking.
	 */
	private boolean checkPermissions() {
	    boolean res=true;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	int cc = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET);
	    	if (cc!=PackageManager.PERMISSION_GRANTED) {
	    		res=false;
	    		Log.e("Permissions", "WRITE_EXTERNAL_STORAGE "+cc); 
	    	}
	    	cc = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	if (cc!=PackageManager.PERMISSION_GRANTED) {
	    		res=false;
	    		Log.e("Permissions", "WRITE_EXTERNAL_STORAGE "+cc); 
	    	}
	    }
	    return res;
	}
	
	/**
	 * Writes the blacklist and the four switches with commit, which stores them synchronously
	 * before returning.
	 */
	protected void saveSettings() {
	      SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putString("blacklist", blacklist);
	      editor.putBoolean("restrictmode", restrictmode);
	      editor.putBoolean("zoomenabled", zoomenabled);
	      editor.putBoolean("ttsenabled", ttsenabled);
          editor.putBoolean("cookiesdenied", cookiesdenied);
	      editor.commit();
	}
	
	/**
	 * Each stored value defaults to the field's current value, so on a fresh install the built-in
	 * defaults are kept.
	 */
	protected void loadSettings() {
	      SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	      blacklist = settings.getString("blacklist", blacklist);
	      zoomenabled = settings.getBoolean("zoomenabled", zoomenabled);
	      restrictmode = settings.getBoolean("restrictmode", restrictmode);
	      ttsenabled = settings.getBoolean("ttsenabled", ttsenabled);
	      cookiesdenied = settings.getBoolean("cookiesdenied", cookiesdenied);
	}
	
	/**
	 * Appends the host after a space and persists at once. The check is a substring test, so a
	 * host that already occurs inside a longer entry counts as present and is not added again.
	 */
	public void addToBlacklist(String dom) {
		if (!blacklist.contains(dom)) {
			Log.d("Bof","addToBlacklist "+dom);
			blacklist += " "+dom;
			saveSettings();
		}
	}
	
	/**
	 * Removes one occurrence of the host from the string and persists the result.
	 */
	public void removeBlacklist(String dom) {
		if (blacklist.contains(dom)) {
			Log.d("Bof","removeBlacklist "+dom);
			int i = blacklist.indexOf(dom);
			// When the host is not at the very start, the preceding space is removed with it.
			// Example: removing b.test from 'a.test b.test' matches ' b.test' at index 6 and
			// leaves 'a.test'; removing a.test matches at 0 and leaves ' b.test'.
			if (i>0) { dom = " "+dom; i = blacklist.indexOf(dom); }
			if (i>=0) { 
				blacklist = blacklist.substring(0,i) + blacklist.substring(i+dom.length());
				Log.d("Bof",blacklist); 
				saveSettings();
			}
		}
	}
	
	/**
	 * Host awaiting confirmation; the dialog buttons read it at click time, and both confirm
	 * dialogs share it and blConfirmDialog, so opening one replaces the other's pending host.
	 */
	protected String blConfirmDM;
	
	/**
	 * Asks before adding the host to the blacklist; Ok calls addToBlacklist, Cancel only closes.
	 */
	public void confirmBlacklist(String dom) {
		blConfirmDM=dom;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.dlg_confirm,findViewById(R.id.layoutdlg));
	    popupView.findViewById(R.id.ButtonOk).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { addToBlacklist(blConfirmDM); blConfirmDialog.dismiss(); } });
	    popupView.findViewById(R.id.ButtonCancel).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { blConfirmDialog.dismiss(); } });
	    ((TextView)popupView.findViewById(R.id.message)).setText(getText(R.string.addblacklist)+" "+dom+" ?");
	    ((TextView)popupView.findViewById(R.id.title)).setText(R.string.blacklist);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupView);
		blConfirmDialog = builder.create();
		blConfirmDialog.show();	    
	}
	
	/**
	 * Mirror of confirmBlacklist that calls removeBlacklist on Ok.
	 */
	public void confirmUnblacklist(String dom) {
		blConfirmDM=dom;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.dlg_confirm,findViewById(R.id.layoutdlg));
	    popupView.findViewById(R.id.ButtonOk).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { removeBlacklist(blConfirmDM); blConfirmDialog.dismiss(); } });
	    popupView.findViewById(R.id.ButtonCancel).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { blConfirmDialog.dismiss(); } });
	    ((TextView)popupView.findViewById(R.id.message)).setText(getText(R.string.delblacklist)+" "+dom+" ?");
	    ((TextView)popupView.findViewById(R.id.title)).setText(R.string.blacklist);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupView);
		blConfirmDialog = builder.create();
		blConfirmDialog.show();	    
	}
	
	/**
	 * Replaces the whole blacklist with the first 120000 bytes of the file, decoded in the
	 * platform default charset, then persists it; a missing file leaves it unchanged and read
	 * errors are only printed.
	 */
	public void loadBlacklist(String fn) {
		File f = new File(fn);
		if (!f.exists()) return;
		long fl = f.length();
		if (fl>120000) fl=120000;
		byte[] b = new byte[(int)fl];
		try {
		  FileInputStream fis = new FileInputStream(f);
		  fis.read(b);
		  fis.close();
		  blacklist=new String(b);
		  saveSettings();
		  ShowToast("Blacklist loaded",false);
	    } catch (Exception e) { e.printStackTrace(); }
		
	}
	
	public void saveAs(String fname,final String fnurl) {
		// A null or empty URL shows no dialog.
		if (fnurl==null || fnurl.length()==0) return;
		
		String fname2=null;		
		int a=fnurl.lastIndexOf('/');
		if (a>0 && a<fnurl.length()-1) fname2=fnurl.substring(a);
		if (fname2!=null && fname2.length()>50) fname2=fname2.substring(0, 50);
		if (fname2!=null) fname=fname2;
		if (fname==null) fname=fnurl.substring(fnurl.indexOf('/'))+".html";
		
		fname = fname.replaceAll("[^\\w\\. ]", "");
		// If cleaning leaves nothing, the cleaned URL itself becomes the name.
		if (fname.length()==0) fname = fnurl.replaceAll("[^\\w\\. ]", "");
		
		if (fname.indexOf('.')<0 && !fnurl.startsWith("data")) fname+=".html";
		final String finalName=fname;
				
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.dlg_name,findViewById(R.id.layoutdlg));
	    TextView title = popupView.findViewById(R.id.NameTitle);
	    title.setText(getText(R.string.download)+" - "+title.getText());
	    final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    final EditText dlg_et = popupView.findViewById(R.id.EditTextName);
	    // Ok downloads under the edited name and hides the keyboard before closing; the dialog is
	    // not cancelable, so these two buttons are the way out.
	    popupView.findViewById(R.id.ButtonOk).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { 
	    			downloadManager.downloadFile(fnurl,dlg_et.getText().toString(), true); 
	    			imm.hideSoftInputFromWindow(dlg_et.getWindowToken(), 0);
	    			saveDialog.dismiss(); 	    			
	    		} });
	    popupView.findViewById(R.id.ButtonCancel).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { 
	    			imm.hideSoftInputFromWindow(dlg_et.getWindowToken(), 0);
	    			saveDialog.dismiss();    			
	    		} });
	    dlg_et.setText(finalName);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupView);
		builder.setCancelable(false);
		saveDialog = builder.create();
		saveDialog.show();
		// Forces the keyboard up and selects the proposed name so typing replaces it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		dlg_et.setFocusableInTouchMode(true);
	    dlg_et.requestFocus();
	    dlg_et.selectAll();
	}
	
	private void displayLinkDialog(final String url) {
	    if (url==null || url.length()==0) return;
		final String ulink = url.startsWith("http://bof.bof/") ? url.replace("http://bof.bof/", "file://") : url;
	    
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.dlg_link,findViewById(R.id.layoutdlg));
	    popupView.findViewById(R.id.ButtonCopy).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) {
	    			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
	    			clipboard.setPrimaryClip(ClipData.newPlainText(ulink, ulink));
	    			ShowToast(ulink,false);
	    			linkDialog.dismiss();
	    		} });
	    popupView.findViewById(R.id.ButtonSave).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { saveAs(null,ulink); linkDialog.dismiss(); } });
	    popupView.findViewById(R.id.ButtonOpenNew).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) {
	    			linkDialog.dismiss();
	    			// Starts another instance of this activity in its own task and document, which
	    			// setPathFromIntent then loads from the intent data.
	    			Intent intent = new Intent(MainActivity.this, MainActivity.class);
	    			intent.setData(Uri.parse(ulink));
	    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	    			startActivity(intent);
	    		} });
	    popupView.findViewById(R.id.ButtonOpenWith).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) {
	    			linkDialog.dismiss();
		    		Intent intent = new Intent(Intent.ACTION_VIEW);
		    		intent.setData(Uri.parse(ulink));
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    		startActivity(intent);
	    		} });
	    ((TextView)popupView.findViewById(R.id.TextViewUrl)).setText(ulink.length()>50 ? ulink.substring(0,48)+"..." : ulink);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupView);
		linkDialog = builder.create();
		linkDialog.show();
	}
	
	   /**
	    * Only long presses on anchors are handled, through the link dialog; no items are added to
	    * the system context menu.
	    */
	   @Override
	   public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	      WebView.HitTestResult result = myWebView.getHitTestResult();
	      if(result.getType()==WebView.HitTestResult.SRC_ANCHOR_TYPE) {
	          String linkurl = result.getExtra();
	          if (linkurl!=null) displayLinkDialog(linkurl);
	      }	      
	   }
	
	/**
	 * Starts the naming dialog for the current page's title and URL.
	 */
	private void saveShortcut() {
		saveShortcut(myWebView.getTitle(),myWebView.getUrl(),true);
	}
	
	/**
	 * With disp true, shows a dialog pre-filled with the cleaned name whose Ok calls this method
	 * again with disp false; with disp false, writes the shortcut file directly. data: and empty
	 * URLs are ignored, and a null or fully stripped name falls back to the cleaned URL.
	 */
	void saveShortcut(String fname,final String fnurl,boolean disp) {
		if (fnurl==null || fnurl.length()==0 || fnurl.startsWith("data:")) return;
		if (fname==null) fname="";
		
		fname = fname.replaceAll("[^\\w\\. ]", "");
		if (fname.length()==0) fname = fnurl.replaceAll("[^\\w\\. ]", "");
		
		if (disp) {	
		    final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    final View popupView = inflater.inflate(R.layout.dlg_name,findViewById(R.id.layoutdlg));
		    TextView title = popupView.findViewById(R.id.NameTitle);
		    title.setText(getText(R.string.action_shortcut)+" - "+title.getText());
		    popupView.findViewById(R.id.ButtonOk).setOnClickListener(
		    		new View.OnClickListener() { public void onClick(View v) { 
		    			EditText dlg_et = popupView.findViewById(R.id.EditTextName);
		    			saveShortcut(dlg_et.getText().toString(),fnurl,false); 
		    			shorcutDialog.dismiss();    			
		    		} });
		    popupView.findViewById(R.id.ButtonCancel).setOnClickListener(
		    		new View.OnClickListener() { public void onClick(View v) { 
		    			shorcutDialog.dismiss();    			
		    		} });
		    ((EditText)popupView.findViewById(R.id.EditTextName)).setText(fname);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(popupView);
			shorcutDialog = builder.create();
			shorcutDialog.show();						
		}
		else {
	    	// Writes an Internet Shortcut file, a section header and a URL line with CRLF endings,
	    	// as bof/<name>.url under the storage root, creating the bof folder if needed; a file
	    	// with the same name is overwritten and errors are shown as a toast.
	    	String shrep = "[InternetShortcut]\r\nURL="+fnurl+"\r\n";
		    String shdir = initrep+"/bof";
		    File sd =new File(shdir); if (!sd.exists()) sd.mkdir();
			String finalname= "/bof/"+fname+".url";
			File target = new File(initrep+finalname);
			try {
				FileOutputStream f = new FileOutputStream(target);
				f.write(shrep.getBytes());
				f.close();
				ShowToast(getString(R.string.saved)+finalname,false);
			} catch (Exception e) { ShowToast("Err: "+e.getMessage(),true); }
		}
	}
	
	/**
	 * Returns at most the first 65536 bytes of a file as text, or null if it is missing or
	 * unreadable.
	 */
	private String loadTxt(String fn) {
		File f = new File(fn);
		if (!f.exists()) return null;
		long fl = f.length();
		if (fl>65536) fl=65536;
		byte[] b = new byte[(int)fl];
		try {
		  FileInputStream fis = new FileInputStream(f);
		  fis.read(b);
		  fis.close();
		  return new String(b);
	    } catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * Reads up to 8000 bytes of a .url file and returns the text between URL= and the end of its
	 * line, or null. For '[InternetShortcut]\r\nURL=u\r\n', URL= is found at index 20, so the
	 * result starts at 24 and stops at the following \r.
	 */
	private String loadShorcut(String fn) {
		File f = new File(fn);
		if (!f.exists()) return null;
		long fl = f.length();
		if (fl>8000) fl=8000;
		byte[] b = new byte[(int)fl];
		try {
		  FileInputStream fis = new FileInputStream(f);
		  fis.read(b);
		  fis.close();
		  String txt = new String(b);
		  int d = txt.indexOf("URL=");
		  // The line ends at the earlier of the next \r and next \n. A URL= at the very start of
		  // the file, or one with no \n anywhere after it, gives null.
		  int f1 = txt.indexOf("\r", d); if (f1<0 || txt.indexOf("\n", d)<f1) f1=txt.indexOf("\n", d);
		  if (d>0 && f1>d) return txt.substring(d+4,f1);
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * Builds the shortcut list for the start page: for each .url file in the bof folder, ordered
	 * by FComp, it appends the name without extension, a section sign, the URL and a pipe. Files
	 * whose URL cannot be read are skipped, and the result is empty when listing is disabled or
	 * the folder is missing.
	 */
	protected String listShorcuts() {
		if (!authShortcutList) return "";
		String shdir = initrep+"/bof";
		File sd =new File(shdir);
		if (!sd.exists() || !sd.isDirectory()) return "";
		File [] files= sd.listFiles();
	    Arrays.sort(files, new FComp());
		StringBuffer buff = new StringBuffer();
		for (int i=0;i<files.length;i++) {
    		String fn = files[i].getName();
    		if (!fn.endsWith(".url")) continue;
    		String v = loadShorcut(shdir+"/"+fn);
    		if (v==null) continue;
    		buff.append(fn.substring(0,fn.length()-4));	
    		buff.append('\u00a7');
    		buff.append(v.replace("file://","http://bof.bof/"));
    		buff.append('|');
		}
		return buff.toString();
	}
		
	/**
	 * Chooses the first page from the launching intent's data. content: URIs become file paths
	 * under the storage root, .url files are resolved to their target, no data shows the bundled
	 * start page, local files also set the file browser's folder, and anything else is loaded as a
	 * web address.
	 */
	private void setPathFromIntent(Intent intent) {
	    if (intent!=null) {
		    path = intent.getDataString();
		    if (path!=null && path.startsWith("content:")){
		    	int p=path.indexOf("://");
		    	if (p>0) p=path.indexOf('/',p+3);
		    	if (p>0) p=path.indexOf('/',p+1);
		    	if (p>0) path="file://"+initrep+path.substring(p);
		    }
		    if (path!=null && path.startsWith("file://") && path.endsWith(".url")) {
		    	String shn = path.substring(7);
		    	try { shn=URLDecoder.decode(shn, "UTF-8"); } catch (Exception e) {}
		   		String shurl = loadShorcut(shn);
		   		path = shurl;
		    }
		    if (path==null || path.length()==0) {
		    	defaultFirstPage=true;
			    // The start page is loaded only when the WebView has no back history.
			    if (!myWebView.canGoBack())	{
			    	webviewClient.setCurrentDomain(null);
				    myWebView.loadUrl("file:///android_asset/listingurl.html");
			    }
		    }
		    else {
		    	defaultFirstPage=false;
			    if (path.startsWith("file://")){
			    	webviewClient.setCurrentDomain(null);
			    	lastfile = path.substring(7);
			    	// subrep becomes the file's folder relative to the storage root: with root R,
			    	// R/docs/a/b.html gives docs/a/b.html and then docs/a; a file directly in R,
			    	// or outside it, gives an empty subrep.
			    	subrep = lastfile.startsWith(initrep+"/") ? lastfile.substring(initrep.length()+1) : "";
				    int p= subrep.lastIndexOf('/');
				    subrep = (p>0) ? subrep.substring(0,p) : "";
					replst = (new File(initrep+"/"+subrep)).list();
				    if (replst!=null) Arrays.sort(replst);
				    myWebView.loadUrl(path);
			    }
			    else if (path.equals("http://bof.bof/downloads")) {
			    	// The internal downloads address, which is also the target of the download
			    	// notification, opens the bundled downloads page.
			    	webviewClient.setCurrentDomain(null);
			    	myWebView.loadUrl("file:///android_asset/downloads.html");
			    }
			    else { webviewClient.setCurrentDomain(path); myWebView.loadUrl(path); }
		    }
	    }
	}
	
	/**
	 * Downloads a zip pack on a background thread into the bof folder, unpacks it there, adds a
	 * shortcut to its first .html entry named after the pack, and deletes the archive. Any
	 * exception, including a failed download, ends the work with an error toast.
	 */
	protected void installBofPak(final String fileurl){
		new Thread(new Runnable() {
			  public void run() {
				try {
					ShowToast("Downloading: "+fileurl,false);
					String fn = fileurl;
					int i = fn.indexOf('?');
					if (i>0) fn=fn.substring(0, i);
					fn=fn.substring(fn.lastIndexOf('/')+1);
					if (fn.length()==0) fn = "download.bofpak";
					fn=fn.replaceAll("[^\\w\\.]", "");
					i=fn.indexOf('.');
					String name=i>0?fn.substring(0,i):fn;
	
					File bofdir =new File(initrep+"/bof"); 
					if (!bofdir.exists()) bofdir.mkdir();
					String shrel= "/bof/"+fn;
					File bofpak = new File(initrep+shrel);					
					byte[] buf = new byte[16384];
					URL url = new URL(fileurl);
					URLConnection urlc = url.openConnection();
					urlc.setConnectTimeout(30000);
					urlc.setReadTimeout(30000);
					InputStream is = urlc.getInputStream();
					// The notification is indeterminate because max is -1, and the finally block
					// cancels it whether or not the copy succeeds.
					DownloadManager.NotificationUpdater nu = startDownloadNotif(bofpak.getName(),-1);
					try (FileOutputStream fos = new FileOutputStream(bofpak)) {
						int len=0;
						while ((len=is.read(buf))>0) fos.write(buf, 0, len);
					} finally {
						is.close();
						nu.endNotification();
					}
					
					FileInputStream fi = new FileInputStream(bofpak);
					ZipInputStream zis = new ZipInputStream(new
							BufferedInputStream(fi));
					ZipEntry ze;
					File entry = null;
					try {
						while ((ze = zis.getNextEntry()) != null) {
							String filename = ze.getName();
							File file = new File(bofdir,  filename);
							// Each entry is checked with BofWebAppAndroid.isInsideDir against the
							// bof folder; a negative answer throws a SecurityException, which
							// stops extraction and reaches the error toast.
							if (!BofWebAppAndroid.isInsideDir(bofdir, file)) {
							    throw new SecurityException("Unsecure Zip");
							}
							// The first .html entry in archive order is the one the shortcut
							// points to; later ones are extracted but not linked.
							if (entry==null && filename.endsWith(".html")) entry=file;
							if (ze.isDirectory()) file.mkdirs();
							if (!ze.isDirectory() && filename!=null) {
								try (FileOutputStream ofs = new FileOutputStream(file)) {
									byte[] b = new byte[16384];
									while (true) {
					                    final int read = zis.read(b);
					                    if(read == -1) break;
					                    ofs.write(b, 0, read);
					                }
								}
				            } 
				        }
					} finally {
						zis.close();
					}
					// A pack with no .html entry gets no shortcut; saveShortcut with disp false
					// does only file work here, without any dialog.
					if (entry!=null) saveShortcut(name, "file://"+entry.getAbsolutePath(), false);
					bofpak.delete();
				}
				catch (Exception e) { ShowToast("Err: "+e.getMessage(),true); }
			  }}).start();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	   
	/**
	 * Keeps the fullscreen item's check mark in step with the field each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(menu!=null) {
			MenuItem mnufs=menu.findItem(R.id.action_fullscreen);
			if (mnufs!=null) mnufs.setChecked(fullscreen);
		}
		return true;
	}
	
	/**
	 * Records the reported flags and the time, which onTouch uses to decide when to reapply
	 * fullscreen.
	 */
	public void onSystemUiVisibilityChange(int visibility) {
	   currentvisibility = visibility;
	   tm_visibility = System.currentTimeMillis();
	}
	
	/**
	 * Posted to the WebView so it runs on the UI thread. Entering fullscreen saves the current
	 * flags into oldvisibility and applies immersive, hidden-bar flags; leaving restores
	 * oldvisibility.
	 */
	void changedFullscreen() {
		myWebView.post( new Runnable() {
			public void run() {
				if (fullscreen) {
		    		oldvisibility = myWebView.getSystemUiVisibility();
		    		fsvisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		    				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
		    		myWebView.setSystemUiVisibility(fsvisibility);
		    	}
		    	else myWebView.setSystemUiVisibility(oldvisibility);
			}
		});
	}
	
	/**
	 * Reapplies the fullscreen flags whenever the window regains focus, for example after a dialog
	 * closes.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && fullscreen) {
    		myWebView.setSystemUiVisibility(fsvisibility);
        }
	    super.onWindowFocusChanged(hasFocus);
	}
		
	/**
	 * Keeps the full title in pagetitle but shows at most 20 characters: a 25-character title
	 * appears as its first 18 characters plus two dots.
	 */
	public void setPageTitle(String t) {
		if (t==null) t="";
		pagetitle=t;
		setTitle(t.length()>20 ? t.substring(0,18)+".." : t);
	}

    /**
     * Lists the back/forward history, marking the current entry with an asterisk and cutting
     * titles over 28 characters to 26 plus two dots. Choosing entry item moves by item-cur steps:
     * with five entries and the current at index 3, choosing index 1 calls goBackOrForward(-2). A
     * history of one entry or fewer shows a toast instead.
     */
    public void displayHistory() {    
    	WebBackForwardList mWebBackForwardList = myWebView.copyBackForwardList();
    	if (mWebBackForwardList==null || mWebBackForwardList.getSize()<=1) { ShowToast(getString(R.string.empty_backforward),false); return; }
    	int bsize = mWebBackForwardList.getSize();
    	String[] lst = new String[bsize];
    	final int cur = mWebBackForwardList.getCurrentIndex();
    	for (int i=0;i<bsize;i++) {
    		WebHistoryItem li = mWebBackForwardList.getItemAtIndex(i);
    		String ts = li.getTitle();
    		if (ts==null) ts="";
    		if (i==cur) ts="* "+ts;
    		lst[i]= ts.length()>28 ? ts.substring(0,26)+".." : ts;
    	}   	
    	infoDialog = new AlertDialog.Builder(this).setTitle(R.string.backforward).setItems(lst,
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int item) { 
    					if (item==cur) return;
    				    myWebView.goBackOrForward(item-cur); }
    	    }).create();
    	infoDialog.show();
    	infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface p1) { Log.d("load","close"); loadopen = false; }
    	});
    	Log.d("load","open"); loadopen = true;
	}
   
    /**
     * Central page dialog: an editable URL field plus buttons to go, download, show history, list
     * the hosts the page used, list blocked hosts, and view the source. The per-host checkbox for
     * blocking script dialogs is shown only when authShortcutList is false.
     */
    public void displayInfo() {
		String shurl = myWebView.getUrl();
		// Internal addresses such as data: URLs and bundled assets are shown as an empty field.
		if (shurl==null || shurl.length()==0 || shurl.startsWith("data:") || shurl.startsWith("file:///android_asset/")) shurl="";
		
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.dlg_url,findViewById(R.id.layoutdlg));
	    final EditText dlg_et = popupView.findViewById(R.id.EditTextUrl);
	    popupView.findViewById(R.id.ButtonGo).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { 
	    			String url = dlg_et.getText().toString();
	    			if (url.length()==0) return;
	    			webviewClient.setCurrentDomain(url);
	    			myWebView.loadUrl(url); infoDialog.dismiss(); loadopen = false;  
	    		} });
	    popupView.findViewById(R.id.ButtonDownload).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { 
	    			String url = dlg_et.getText().toString();
	    			if (url.length()==0) return;
	    			infoDialog.dismiss();
	    			saveAs(myWebView.getTitle(),url);  
	    		} });
	    popupView.findViewById(R.id.ButtonHistory).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { infoDialog.dismiss(); displayHistory(); } });
	    popupView.findViewById(R.id.ButtonRessources).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { displayRessources(); infoDialog.dismiss(); loadopen = false; } });
	    popupView.findViewById(R.id.ButtonBlocked).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { displayBlocked(); infoDialog.dismiss(); loadopen = false; } });
	    popupView.findViewById(R.id.lblRestriction).setVisibility(restrictmode?View.VISIBLE:View.GONE);
	    CheckBox chkBlockDialog = popupView.findViewById(R.id.CheckJSBlocking);
	    chkBlockDialog.setChecked(isJsDialogBlocked(myWebView.getUrl()));
	    chkBlockDialog.setVisibility(authShortcutList?View.GONE:View.VISIBLE);
	    chkBlockDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
	    		// Checking blocks the page's host through blockJsDialog, which parses the URL
	    		// itself; unchecking parses the host here and removes it.
	    		if (isChecked) {
	    			String burl = parseJsBlockUrl(myWebView.getUrl());  
	    			blockJsDialog(myWebView.getUrl());
	    	    	Toast.makeText(MainActivity.this, getString(R.string.block)+" : "+burl, Toast.LENGTH_SHORT).show();
	    		}
	    		else {
	    			String burl=parseJsBlockUrl(myWebView.getUrl());
	    			unblockJsDialog(burl);
	    			Toast.makeText(MainActivity.this, getString(R.string.unblock)+" : "+burl, Toast.LENGTH_SHORT).show();
	    		}
	    	} });
	    popupView.findViewById(R.id.ButtonSource).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { 
	    			String url = dlg_et.getText().toString();
	    			if (url.length()==0) return;
	    			infoDialog.dismiss(); loadopen = false;
	    			myWebView.loadUrl("view-source:"+url);
	    		} });
		dlg_et.setText(shurl);
	    // The keyboard action loads the typed text like the Go button, but without its empty-text
	    // check.
	    dlg_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		String url = v.getText().toString();
	    		webviewClient.setCurrentDomain(url);
	    		myWebView.loadUrl(url); infoDialog.dismiss(); loadopen = false; 
	    		return true; }});
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupView);
		infoDialog = builder.create();
		infoDialog.show();
    	infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface p1) { Log.d("load","close"); loadopen = false; }
    	});
    	Log.d("load","open"); loadopen = true;
    }

    /**
     * Expires every cookie visible for the current URL by setting each name to an empty value with
     * a past expiry, then purges expired cookies. A page with no cookies only triggers the purge.
     */
    protected void supprPageCookies() {
        String url = myWebView.getUrl();
        CookieManager cm = CookieManager.getInstance();
        String cookies = cm.getCookie(url);
        String[] splitCookie = (cookies == null) ? new String[0] : cookies.split(";");
        for(String item : splitCookie){
            cm.setCookie(url, item.split("=")[0].trim() + "=; Expires=Wed, 30 Dec 2020 23:59:59 GMT");
        }
        cm.removeExpiredCookie();
    }
    
    /**
     * Snapshot shown by the last resource or blocked list; the click handlers of both lists index
     * into this shared field.
     */
    String[] pageRessources;
    
    /**
     * Lists the hosts webviewClient recorded in domains; choosing one asks to add it to the
     * blacklist.
     */
    protected void displayRessources() {
        pageRessources = webviewClient.domains.toArray(new String[webviewClient.domains.size()]);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.used));
            builder.setItems(pageRessources,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) { confirmBlacklist(pageRessources[item]); }
            });
            builder.create().show();
	    } catch (Exception e) { msgBox("Err: "+e.getMessage()); }
    }

    /**
     * Lists webviewClient's blocked hosts; choosing one asks to remove it from the blacklist.
     */
    protected void displayBlocked() {
        pageRessources = webviewClient.blocked.toArray(new String[webviewClient.blocked.size()]);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.blocked));
            builder.setItems(pageRessources,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) { confirmUnblacklist(pageRessources[item]); }
            });
            builder.create().show();
	    } catch (Exception e) { msgBox("Err: "+e.getMessage()); }
    }
	
	/**
	 * Posts an ongoing progress notification and returns an updater for it. A max of zero or less
	 * gives an indeterminate bar with a generic text; tapping the notification reopens this
	 * activity on the downloads page in a fresh task.
	 */
	DownloadManager.NotificationUpdater startDownloadNotif(final String fileName,final int max) {
		final int notifId=downloadid++;
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final Notification.Builder notBuilder;
		// On Android O and later the notification needs a channel, so a low-importance silent one
		// is created on every call under the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    NotificationChannel mChannel = new NotificationChannel("bof_notification", "Bof Notification", NotificationManager.IMPORTANCE_LOW);
		    mChannel.setSound(null,null); mChannel.setShowBadge(false);
		    mNotificationManager.createNotificationChannel(mChannel);
		    notBuilder = new Notification.Builder(this,"bof_notification");
		}
		else notBuilder = new Notification.Builder(this);
        Intent backToMain = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bof.bof/downloads"), this, MainActivity.class);
        backToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, backToMain, 0);
		notBuilder
		  .setSmallIcon(R.drawable.bof)
		  .setContentTitle("Bof: "+fileName)
          .setContentText("...")
          .setOngoing(true)
          .setOnlyAlertOnce(true)
		  .setContentIntent(intent)
		  .setProgress(max,0,max<=0);
		mNotificationManager.notify(notifId, notBuilder.build());
		final long tm = System.currentTimeMillis();
		return new DownloadManager.NotificationUpdater() {
			public void setProgress(final int n) {
				long val1 = 0; long val2 = 0;
				// Percent done and remaining seconds are derived from elapsed time. Example: max
				// 1000 and n 250 after 20000 ms give val1 25 and val2 75*20000/25/1000 = 60, shown
				// as 25% - 1m 0s. The 100L keeps n*100 in long arithmetic, and a zero percentage
				// shows a zero estimate instead of dividing by zero.
				if (max>0) { val1=(n*100L/max); val2 = (val1>0) ? (100 - val1)*(System.currentTimeMillis()-tm)/val1/1000 : 0; }
				notBuilder.setProgress(max,n,max<=0)
	          .setContentText(
	           max<=0 ? "Downloading ..." : val1 + "% - " + val2 / 60 + "m " + val2 % 60 + "s");
	  		    mNotificationManager.notify(notifId, notBuilder.build());    
			}
			public void endNotification() {
				mNotificationManager.cancel(notifId);
			}
		};
	}

	@Override
    public boolean onMenuOpened(int id,Menu menu) { menuopen = true; return super.onMenuOpened(id, menu); }
    
	@Override
    public void onPanelClosed(int id,Menu menu) { menuopen = false; super.onPanelClosed(id, menu); }
	
	// reponse a la selection d'un menu
	@Override
	public boolean onMenuItemSelected(int id, MenuItem mnu) {
		// Dispatches options-menu items; after each case the default menu handling still runs.
		switch (mnu.getItemId()) {
	        case R.id.action_bf:
	        	displayHistory();
	            break;
	        case R.id.action_fullscreen:
	        	fullscreen=!mnu.isChecked(); mnu.setChecked(fullscreen); changedFullscreen();
	            break;
	        case R.id.action_home: {
			   // Home steps back by the current index to the first history entry, then clears the
			   // history.
			   WebBackForwardList mWebBackForwardList = myWebView.copyBackForwardList();
			   myWebView.goBackOrForward(0-mWebBackForwardList.getCurrentIndex());
			   myWebView.clearHistory();
			   getActionBar().setIcon(R.drawable.bof);
			   break; }
	        case R.id.action_info:
	        	displayInfo();
	            break;
	        case R.id.action_load:
	        	viewFile();
	            break;
	        case R.id.action_more:
	        	moreMenu();
	            break;
	        case R.id.action_newtab: {
			   Intent intent = new Intent(MainActivity.this, MainActivity.class);
			   // NEW_DOCUMENT is added only on API 21 and later, so each new tab opens as its own
			   // task.
			   intent.setFlags(Build.VERSION.SDK_INT>=21 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			   startActivity(intent);
			   break; }
	        case R.id.action_onlytext:
	        	// Text-only view hands the text of the page body to the bridge's showText.
	        	myWebView.loadUrl("javascript:Android.showText(document.body.outerText);");
	            break;
	        case R.id.action_refresh:
	        	// The domain is handed to the client again before reloading, as for the other
	        	// navigations this class starts.
	        	webviewClient.setCurrentDomain(myWebView.getUrl()); myWebView.reload();
	            break;
	        case R.id.action_shortcut:
	        	if (!isDefaultFirstPage()) saveShortcut();
	            break;
	        default:
	            break;
	    }
	    return super.onMenuItemSelected(id, mnu);
	}
	
	/**
	 * The msg argument is not used; with TTS enabled, the current page selection is sent to the
	 * bridge's autoTTS.
	 */
	void eventDisplay(final int msg) {
		if (ttsenabled) myWebView.loadUrl("javascript:Android.autoTTS(document.getSelection().toString());");
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An ACTION extra of 1 triggers the TTS hook; this method does not load the data of a
		// newly delivered intent.
		int msg = intent.getIntExtra("ACTION", 0);
		if (msg==1) eventDisplay(0);
	}
	
	/**
	 * This class sets it in onResume and clears it in onPause, so getActivity returns the activity
	 * while resumed and null after a pause.
	 */
	static MainActivity activity;
	public static MainActivity getActivity() { return activity; }

	/**
	 * Registers MediaButtonReceiver for media keys and starts the bridge's TTS feature;
	 * disableMediaButton undoes the registration only if one was made.
	 */
	void enableMediaButton() {
		componentNameMBR = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		((AudioManager)getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(componentNameMBR);
		jsAndroid.featureTTS.start();
	}
	
	void disableMediaButton() {
        if (componentNameMBR != null) {
            ((AudioManager)getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(componentNameMBR);
            componentNameMBR=null;
        }		
	} 
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults) {
		PermissionsUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }    	
    
	@Override
	protected void onStart() { super.onStart(); PermissionsUtil.checkPermissions(this); }

	/**
	 * Does one-time setup once storage write permission is available: loads the auto-injected
	 * scripts and, if the bof folder is missing, creates it by writing a default shortcut and
	 * reloads the start page so the new entry appears. It also reapplies fullscreen and re-enables
	 * media buttons when TTS is on, since onPause turns them off.
	 */
	@Override
	protected void onResume() {
		activity=this;
		super.onResume();
        if (firstResume && PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            firstResume=false;
       	    loadContentScripts();
	    	String shdir = initrep+"/bof";
	    	if (!new File(shdir).exists()) {
	    		// Writing this default shortcut also creates the bof folder, so the existence
	    		// check succeeds on later runs.
	    		saveShortcut("Bof Suggestions", "https://bof-browser.example/bof/", false);
			    if (isDefaultFirstPage()) myWebView.reload();
	    	}
        }
		// Fullscreen flags are reapplied only when the last reported flags differ from the
		// fullscreen set.
		if (fullscreen && currentvisibility!=fsvisibility) myWebView.setSystemUiVisibility(fsvisibility);
		if (ttsenabled) enableMediaButton();
	}
	
	/**
	 * Shuts down TTS and unregisters media buttons on every pause; onResume restores them when TTS
	 * is enabled.
	 */
	@Override
	protected void onPause() {
		activity=null;
		jsAndroid.featureTTS.shutdown();
		disableMediaButton();
		super.onPause();
	}
	
	
	/**
	 * Consumes the back key whenever there is history. When moreThanMain is false it jumps to the
	 * first entry; when true it only consumes the press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView!=null && myWebView.canGoBack()) {
	    	if (!moreThanMain) {
	    		WebBackForwardList mWebBackForwardList = myWebView.copyBackForwardList();
	    		myWebView.goBackOrForward(0-mWebBackForwardList.getCurrentIndex());
	    		getActionBar().setIcon(R.drawable.bof);
	    	}
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Finishing is allowed only when the WebView has no back history; otherwise back navigation is
	 * left to the key handlers.
	 */
	@Override
	public void onBackPressed() {
		if (myWebView!=null && myWebView.canGoBack()) return;
		super.onBackPressed();
	}
	
	/**
	 * Handles back on key release from the WebView: a page still loading is stopped, otherwise it
	 * steps back to the nearest earlier entry with a different URL. Returning false when no such
	 * entry exists lets the release pass on.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		  if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_BACK && myWebView!=null)  {
			   		if (!loading) {
			   			if (!myWebView.canGoBack()) return false;
				   	   	WebBackForwardList mWebBackForwardList = myWebView.copyBackForwardList();
				   	   	// Example: history A, B, B with the current at 2 skips index 1 and lands
				   	   	// on A at 0, so the client is told A's domain and goBackOrForward(-2) is
				   	   	// called.
				   	   	int rp=mWebBackForwardList.getCurrentIndex();
				   	   	int rp2 = rp-1;
				   	   	// skip history entries with the same url as the current one
				   	   	while (rp2>=0 && mWebBackForwardList.getItemAtIndex(rp2).getUrl().equals(mWebBackForwardList.getCurrentItem().getUrl())) rp2--;
				   	   	if (rp2<0) return false;
				   	   	WebHistoryItem it = mWebBackForwardList.getItemAtIndex(rp2);
				   	   	webviewClient.setCurrentDomain(it.getUrl());
				   	   	myWebView.goBackOrForward(rp2-rp);
				   	}
				   	else {
				   		myWebView.stopLoading();
				   		setLoading(false);
				   	}
				   	// Fullscreen flags are reapplied after either branch.
				   	if (fullscreen) myWebView.setSystemUiVisibility(fsvisibility);
				   	return true;
				    }
			}
			return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	// show or hide progress bar.    
	public void setLoading(boolean b) { 
		loading=b; 
		if (loadingBar!=null) this.loadingBar.setVisibility(b ? View.VISIBLE : View.GONE); 
	}
			    
	/**
	 * Reapplies fullscreen on touch when the flags have changed, but only if the last change is
	 * over a second old, so a touch right after the bars appear does not hide them again at once.
	 * Returns false so the WebView still receives the touch.
	 */
	@Override
	public boolean onTouch(View view,MotionEvent evt) {
		if (fullscreen && currentvisibility!=fsvisibility && System.currentTimeMillis()-tm_visibility>1000)
			myWebView.setSystemUiVisibility(fsvisibility);
		return false;
	}
	    
    /**
     * msgBox builds a dialog and must run on the UI thread; this wrapper posts it there for
     * callers on other threads.
     */
    public void ShowMsgBox(final String txt) { runOnUiThread(new Runnable() { public void run() { msgBox(txt); } }); }

	public void msgBox(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) { dialog.cancel(); } });
		AlertDialog alert = builder.create(); alert.show();
	}
	    
    /**
     * Opens the file browser in the downloads subfolder of the bof folder.
     */
    protected void viewDLFile() { subrep="bof/dl/"; viewFile(); }

	/**
	 * Shows the files in subrep, falling back to the storage root when that folder is gone.
	 * Directories are listed first with a trailing slash, and a '..' row is added at the top when
	 * below the root. Names go into replst, which the click handler reads, so choosing an item
	 * passes its displayed name to selectFile.
	 */
	protected void viewFile() {
		   File testr = new File(initrep+"/"+subrep);
		   if (!testr.exists()) { subrep=""; testr = new File(initrep+"/"+subrep); }
		   File[] files = testr.listFiles();
		   if (files==null) return;
		   Arrays.sort(files, new FComp());
		   File pred = new File(testr.getAbsolutePath());
		   String pred2 = pred.getParent();
		   // dec is 1 when a '..' row is prepended, shifting every file down one index.
		   int dec = ((pred2!=null) ? 1:0);
		   if (subrep.equals("")) dec=0;
		   replst = new String[files.length+dec]; if (dec!=0) replst[0]="..";
		   for (int i = 0; i < files.length; i++) {
		        File f = files[i];
		        if (f.isDirectory()) replst[i+dec] = f.getName() + "/";
		        else replst[i+dec] = f.getName();
		   }
		   try {
		     AlertDialog.Builder builder = new AlertDialog.Builder(this);
		     builder.setTitle(subrep);
		     builder.setItems(replst, new DialogInterface.OnClickListener() { 
		       public void onClick(DialogInterface dialog, int item) { selectFile(replst[item]); } });
		     AlertDialog alert = builder.create();
		     alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface p1) { loadopen = false; }
					});
		     loadopen = true;
		     alert.show();
		   } catch (Exception e) { msgBox("Err: "+e.getMessage()); }
	}
	
	/**
	 * pageName is set elsewhere; these helpers only join it onto the bof folder path.
	 */
	public String getBofDirName() { return initrep+"/bof"; }
	
	public File getBofDir() { return new File(initrep+"/bof"); }
		
	public String getPageDirName() { return initrep+"/bof/"+pageName; }
	
	public File getPageDir() { return new File(initrep+"/bof/"+pageName); }
		
	protected void selectFile(String tmprep) {
	    if (tmprep.equals("..")) {
		  // Example: docs/a/ finds the slash before a at index 4 and becomes docs/; docs/ finds
		  // none before its last character and becomes empty.
		  if (subrep!=null && subrep.length()>2) { int a = subrep.lastIndexOf('/',subrep.length()-2); subrep = (a>0) ? subrep.substring(0,a+1) : ""; }
		  viewFile(); }
		else {
		  try {
		   String testr=initrep+"/"; if (!subrep.equals("")) { testr+=subrep; if (!testr.endsWith("/")) testr+="/"; }
		   String ft = testr+tmprep;
		   if ((new File(ft)).isDirectory()) {
			   if (subrep.equals("")) subrep=tmprep;
			   else { if (!subrep.endsWith("/")) subrep+="/"; subrep+=tmprep; }
			   viewFile(); }
		   else if (ft.endsWith(".url")) { String sho = loadShorcut(ft); webviewClient.setCurrentDomain(sho); myWebView.loadUrl(sho); }
		   else if (!authShortcutList && ft.endsWith(".injs")) { myWebView.loadUrl("javascript:"+loadTxt(ft).replaceAll("(?<!:)//[^\n]*\n", "").replace('\n', ' ').replace('\r',' ')); }
		   else if (ft.endsWith("bof_blacklist.txt")) loadBlacklist(ft);
		   else { loadedUrl=ft="file://"+ft; myWebView.loadUrl(ft); }
		  }
		  catch (Exception e) { msgBox("ERR IMG: "+e.getMessage()); }
		}
	}
	
	String parseJsBlockUrl(String url) {
		if (url==null) return "";
		if (url.startsWith("file:///android_asset/")) return "";
		if (url.startsWith("http")) {
		  int f=url.indexOf(":");
		  if (f>0) {
	   		  do { f++; } while (url.charAt(f)=='/');
	   		  int f2 = url.indexOf('/',f+1);
	   		  if (f2>0) url=url.substring(f, f2);
		  }
		}
		return url;
	}
	
	/**
	 * A URL is blocked when its parsed host is a key of jsBlocked.
	 */
	boolean isJsDialogBlocked(String url) {
		Log.d("bof", "isJsDialogBlocked "+authShortcutList);
		return jsBlocked.containsKey(parseJsBlockUrl(url));
	}
	
	/**
	 * Adds a non-empty host not yet present, shows a toast and persists the set.
	 */
	void blockJsDialog(String url) {
		String hc = parseJsBlockUrl(url);
		if (hc!=null && hc.length()>0 && !jsBlocked.containsKey(hc)) {
			jsBlocked.put(hc,"");
	    	Toast.makeText(this, getString(R.string.block)+" : "+hc, Toast.LENGTH_SHORT).show();
			savelistJsDialogBlocked();
		}
	}
	
	/**
	 * Joins the hosts with pipes in the map's iteration order, which a HashMap does not fix.
	 */
	String listJsDialogBlocked() {
		StringBuffer sb = new StringBuffer("");
		int i=0;
		for (String e : jsBlocked.keySet()) { if (i>0) sb.append("|"); sb.append(e); i++; }
		return sb.toString();		
	}
	
	protected void savelistJsDialogBlocked() {
	    SharedPreferences settings = getSharedPreferences(JSBLOCKED_PREFS, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    String res = listJsDialogBlocked();
	    editor.putString("list", res); editor.commit();
	    Log.d("jsblock","saved: "+res);
	}
	
	/**
	 * Rebuilds jsBlocked from the stored pipe-joined string. Empty pieces are skipped, so an empty
	 * stored value, which splits into one empty string, leaves the map empty.
	 */
	void loadJsDialogBlocked() {
	    SharedPreferences settings = getSharedPreferences(JSBLOCKED_PREFS, 0);
	    String res = settings.getString("list", "");
	    String[] lst = res.split("\\|");
	    jsBlocked.clear();
	    int i;
	    for (i=0;i<lst.length;i++) { String e=lst[i]; if (e==null || e.length()<=0) continue; jsBlocked.put(e, ""); }
	    Log.d("jsblock","loaded: "+lst.length+" "+res);
	}
	
	/**
	 * Used as a set of hosts; every value put into it is an empty string.
	 */
	HashMap<String,String> jsBlocked = new HashMap<String,String>(); 

	/**
	 * Removes an exact host key and persists; returns false without writing when it was absent.
	 */
	boolean unblockJsDialog(String hc) {
		if (jsBlocked.containsKey(hc)) {
			jsBlocked.remove(hc);
			savelistJsDialogBlocked();
			return true;
		}
		return false;
	}
	
	boolean searchDisplay=false;
	
	void switchSearch() {
		if (searchDisplay) searchHide();
		else searchShow();
	}
	
	void searchHide() { searchDisplay=false; searchLayout.setVisibility(View.GONE); }

	void searchShow() { searchDisplay=true; searchLayout.setVisibility(View.VISIBLE); }
	
	/**
	 * Runs the page's window.find with the search text, passing prev as the third argument, the
	 * backwards flag. When the WebView lacks focus, the keyboard is toggled and focus moved there
	 * first.
	 */
	void searchJS(boolean prev) {
		if (!myWebView.hasFocus()) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			myWebView.requestFocus();
		}
		
    	// Backslashes are escaped before quotes so the text stays one JavaScript string literal:
    	// a"b becomes a\"b.
    	String search = etSearch.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");
    	myWebView.loadUrl("javascript:find(\""+search+"\",false,"+prev+",true,false,true);");
	}	
	
	/**
	 * Shows the extra actions from the more_actions string array; the chosen index goes to
	 * moreMenuSelect.
	 */
	void moreMenu() {
		String[] lst = getResources().getStringArray(R.array.more_actions);
		try {
		     AlertDialog.Builder builder = new AlertDialog.Builder(this);
		     builder.setTitle(R.string.action_more);
		     builder.setItems(lst,
		      new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int item) {
		        moreMenuSelect(item);
		      }
		     });
		     AlertDialog alert = builder.create();
		     loadopen = true;
		     alert.show();
	   } catch (Exception e) { msgBox("Err: "+e.getMessage()); }
	}
	
	/**
	 * Indices 0, 1 and 2 open search, privacy and settings; any other index does nothing.
	 */
	void moreMenuSelect(int item) {
		switch (item) {
		  case 0: switchSearch(); break;
		  case 1: displayPrivacy(); break;
		  case 2: displaySettings(); break;
		}
	}
	
	/**
	 * When Go is pressed, clears cookies, the cache including disk files, and web storage
	 * according to the ticked boxes.
	 */
	public void displayPrivacy() {
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.dlg_privacy,findViewById(R.id.layoutdlg));
	    final CheckBox chkCookies = popupView.findViewById(R.id.ChkCookies);
	    final CheckBox chkCache = popupView.findViewById(R.id.ChkCache);
	    final CheckBox chkData = popupView.findViewById(R.id.ChkData);
	    popupView.findViewById(R.id.ButtonGo).setOnClickListener(
	    		new View.OnClickListener() { public void onClick(View v) { 
	    		    if (chkCookies.isChecked()) CookieManager.getInstance().removeAllCookie();
	    		    if (chkCache.isChecked()) myWebView.clearCache(true);
	    		    if(chkData.isChecked()) WebStorage.getInstance().deleteAllData();
	    		    infoDialog.dismiss(); loadopen = false; } });
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupView);
		infoDialog = builder.create();
		infoDialog.show();
    	infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface p1) { loadopen = false; }
    	});
    	loadopen = true;
	}
	
	/**
	 * Each checkbox applies its change at once and saves settings; there is no confirm step.
	 */
	public void displaySettings() {
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.dlg_settings,findViewById(R.id.layoutdlg));
	    final CheckBox chkCD = popupView.findViewById(R.id.ChkCookiesDenied);
	    final CheckBox chkZoom = popupView.findViewById(R.id.ChkZoom);
	    final CheckBox chkDR = popupView.findViewById(R.id.ChkDRestrict);
	    final CheckBox chkTTS = popupView.findViewById(R.id.ChkTTS);
	    chkCD.setChecked(cookiesdenied); 
	    chkCD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { cookiesdenied=isChecked; CookieManager.getInstance().setAcceptCookie(!cookiesdenied); saveSettings(); } });
	    chkZoom.setChecked(zoomenabled);
	    chkZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { zoomenabled=isChecked; 
	    		myWebView.getSettings().setBuiltInZoomControls(zoomenabled); 
	    		// An initial scale of 0 returns the page to the WebView's default scaling after
	    		// zoom controls change.
	    		myWebView.setInitialScale(0); 
	    		saveSettings(); } });
	    chkDR.setChecked(restrictmode); 
	    chkDR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { restrictmode=isChecked; saveSettings(); } });
	    chkTTS.setChecked(ttsenabled);
	    chkTTS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { ttsenabled=isChecked; 
	    		if (ttsenabled) enableMediaButton(); else disableMediaButton();
	    		saveSettings(); } });
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupView);
		infoDialog = builder.create();
		infoDialog.show();
    	infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface p1) { loadopen = false; }
    	});
    	loadopen = true;		
	}
	
	/**
	 * Replaces contentScripts with the .injs files of bof/_autojs, keyed by the name before the
	 * last dot, so login.injs is stored as login. The map is left empty when the folder is missing
	 * or cannot be listed, and files that fail to read are skipped without notice.
	 */
	void loadContentScripts() {
		contentScripts = new HashMap<String,String>();
		File js = new File(initrep+"/bof/_autojs");
    	if(!js.exists()) return;
    	File[] files = js.listFiles();
    	if(files==null) return;
    	File f;
        for(int i=0;i<files.length;i++) {
        	f = files[i];
    		String fi = f.getName();
    		if (!fi.endsWith(".injs")) continue;
    		try {
    			String k = fi.substring(0,fi.lastIndexOf("."));
    			int l=(int)f.length();
    			FileInputStream fis = new FileInputStream(f);
    			byte[] bb = new byte[l];
    			fis.read(bb);
    			fis.close();
    			fi=new String(bb);
    			contentScripts.put(k,fi);
    		}
    		catch (Exception e) {}
    	}
    	Log.i("Bof","contentScripts: "+contentScripts.size());
	}
	
   	/**
   	 * Orders directories before other files. type 1 compares modification times and falls back to
   	 * names when they are equal; otherwise names are compared ignoring case. The reverse flag
   	 * flips the time and name order but not the directory grouping.
   	 */
   	public static class FComp implements Comparator<File> {
		  int type=0; int sens=1;
		  FComp() {}
		  FComp(int ntype) { type=ntype; }
		  FComp(int ntype,boolean arev) { type=ntype; if (arev) sens=-1; }
		  FComp(boolean arev) { if (arev) sens=-1; }
		  public int compare(final File file1,final File file2) {
			   boolean dir1 = file1.isDirectory(), dir2=file2.isDirectory();
			   if (dir1 && !dir2) return -1;
			   if (!dir1 && dir2) return 1;
			   if (type==1) { if (file1.lastModified()>file2.lastModified()) return 1*sens;
			                   else if (file1.lastModified()<file2.lastModified()) return -1*sens; }
			   return sens*file1.getName().compareToIgnoreCase(file2.getName());
		  }
	}
  
}
