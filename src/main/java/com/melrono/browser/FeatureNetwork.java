/*
 * Fetches text from a URL on a background thread and returns it, or the error message, to page
 * JavaScript; it can also POST a file as a multipart form. downloadText reads the response into a
 * fixed buffer. It then posts to the WebView's thread a javascript: URL that calls the named
 * callback with two string arguments, the text and the URL. escapeStr keeps both values inside
 * their double-quoted literals. The WebView is taken from MainActivity at construction, so that
 * field must already be set.
 */
package com.melrono.browser;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FeatureNetwork {
	
	MainActivity mainActivity = null; 
	WebView myWebView = null; 
	
	public FeatureNetwork(MainActivity act) {
		mainActivity = act;
		myWebView = mainActivity.myWebView;
	}

	/**
	 * Backslashes are doubled first, so the backslashes added for newline, carriage return and
	 * quote are not doubled again: a, quote, b, newline becomes the six characters a\"b\n. A null
	 * input is returned unchanged, and string concatenation then turns it into the word null.
	 */
	private String escapeStr(final String txt ) {
		if (txt==null) return txt;
		
		return	txt.replace( "\\", "\\\\" )
				.replace( "\n", "\\n" )
				.replace( "\r", "\\r" )
				.replace( "\"", "\\\"" )
		;
	}
	
	public void downloadText(final String _url, final String _callback, final String _errorcallback ) {
		
		// While the activity has no page name, nothing is fetched and no callback runs.
		if (mainActivity.pageName==null)
			return;
		
		new Thread(new Runnable() {
			public void run() {
				try {
					// The read loop below stops once this buffer is full, so at most 262144 bytes
					// are kept and any later content is not read.
					byte[] tmp = new byte[256*1024];
					int nbRead = 0;

	    	    	URL urlo = new URL(_url);
	    	        URLConnection con = urlo.openConnection();
	    	        con.setConnectTimeout(30000);
	    	        con.setReadTimeout(20000);
	    	        
	    			if (con instanceof HttpURLConnection) {
	    	        	// Cookies the WebView holds for this URL are sent, so the request carries
	    	        	// the page's session. Non-HTTP connections get no cookie header.
	    	        	String cookie = CookieManager.getInstance().getCookie(_url);
	    	        	HttpURLConnection httpCon = (HttpURLConnection) con;
	    	        	if (cookie!=null)
		    	        	httpCon.setRequestProperty("Cookie", cookie);
	    	        	}

	    	        InputStream in = con.getInputStream();

	    	        try {
	    	        	int met; 
	    	        	// read returns -1 at end of stream. The loop also ends on a 0 return or
	    	        	// when the buffer is full.
	    	        	while(nbRead < tmp.length && (met=in.read(tmp, nbRead, tmp.length-nbRead )) > 0 )
	    	        		nbRead += met;
	    	        } finally {
	    	        	in.close();
	    	        }

	    	    	// The bytes are decoded with the platform default charset.
	    	    	final String result = new String( tmp, 0, nbRead );
	    	    	// A null or empty callback name means the result is dropped without notice.
	    	    	if (_callback!=null && _callback.length()>0)
		    	    	myWebView.post(new Runnable() {
		                    public void run() {
		                        myWebView.loadUrl( "javascript:"+_callback+"(\""
		                        		+ escapeStr(result)+"\""
		                        		+ ",\""+escapeStr(_url)+"\""
		                        		+ ");");
		                    }
		                });
				}
				
				catch (Exception e) {
					// getMessage may return null. escapeStr passes null through, so the error
					// callback then receives the word null.
					final String msg = e.getMessage();
					if (_errorcallback!=null && _errorcallback.length()>0)
		    	    	myWebView.post(new Runnable() {
		                    public void run() {
		                        myWebView.loadUrl( "javascript:"+_errorcallback+"(\""
		                        		+ escapeStr(msg)+"\""
		                        		+ ",\""+escapeStr(_url)+"\""
		                        		+ ");");
		                    }
		                });
				}
				
			}
		}
		).start();
	}	

	
	/**
	 * Sends the file as the single part userfile of a multipart/form-data POST. Failures are only
	 * logged.
	 */
	private void uploadFile(File filetoupload, String _url) {
		if (filetoupload==null || _url==null) {
			System.err.println("upload param error");
			return;
		}
		
		String name = filetoupload.getName();
		System.out.println("upload " + name);
		long mtime_secs = filetoupload.lastModified()/1000;

		try {
			FileInputStream inStream = new FileInputStream(filetoupload); 
			
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "ASrFV24f6s5dfzdfzSf";

	        HttpURLConnection con = (HttpURLConnection) new URL(_url)
	        	.openConnection();
	        con.setDoInput(true);
	        con.setDoOutput(true);
	        con.setUseCaches(false); 

	        con.setRequestMethod("POST");
	        con.setRequestProperty("Content-Type"
	        		, "multipart/form-data;" + "boundary=" + boundary);

	        DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
	        // The body is written in this order: --boundary CRLF, the part header, a blank line,
	        // the raw file bytes, CRLF, then --boundary-- CRLF to close the form.
	        outStream.writeBytes(twoHyphens + boundary + end);
	        outStream.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + name +"\"" + end);
	        outStream.writeBytes(end);

	        byte[] buffer = new byte[4096]; 
			int length;

			while((length = inStream.read(buffer, 0, buffer.length)) > 0)
			    outStream.write(buffer, 0, length);

	        outStream.writeBytes(end);
	        outStream.writeBytes(twoHyphens + boundary + twoHyphens + end);

	        inStream.close();        
	        outStream.flush();
	        outStream.close();

	        InputStream inpt = con.getInputStream();
	        int met;
	        // Each chunk is compared with OK on its own. A reply split across reads, or any reply
	        // other than exactly OK, is printed.
	        while ((met=inpt.read(buffer, 0, buffer.length)) > 0) {
	        	String chemin = new String(buffer, 0, met);
	        	if (!chemin.equals("OK"))
	        		System.out.println(chemin);
	        	}        
	        inpt.close();

		} catch (Exception e) {
			System.out.println("Erreur upload");
			e.printStackTrace();
	    }
	    
	} 
	
	
}
