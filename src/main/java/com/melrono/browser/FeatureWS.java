/*
 * Keeps a websocket client connection to a configured host and port and joins a channel under a
 * fixed id. Each incoming text message has its sender prefix and @id address removed, then goes to
 * the registered MsgHandler. startConnection runs the connection on its own thread, which blocks
 * in CliWebsocket.run until the connection ends. stopConnection schedules termination after a
 * delay, and a later startConnection cancels it through the shared closing flag. Host and port
 * come from shared preferences, with the field values as defaults.
 */
package com.melrono.browser;

import android.content.SharedPreferences;
import android.util.Log;

import calrotor.network.CliWebsocket;

import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FeatureWS {

	MsgHandler msgHandler = null;
	public interface MsgHandler {
		void onMessage(String json);
	}

	public void setMsgHandler(MsgHandler newMsgHandler) {
		msgHandler = newMsgHandler;
	}
	
	/**
	 * Returns true whenever a client object exists, even if its connection has dropped. Returns
	 * false for null text or when there is no client.
	 */
	public boolean sendMessage(String txt) {
		if (txt!=null && wsa!=null) {
			wsa.sendMsg(txt);
			return true;
		}
		return false;
	}
	
	
	private boolean enabled = true;
	private CliWebsocket wsa = null;
	private boolean secureWS = false;
	private String host = "192.168.1.10";
	private int port = 8880;
	private String channel = "tts"; 
	private String id = "android";
	
	public FeatureWS(MainActivity act)  {
		// The keys wshost and wsport override the defaults; the port is read as an int.
		SharedPreferences settings = act.getSharedPreferences(MainActivity.PREFS_NAME, 0);
		host = settings.getString("wshost", host);
		port = settings.getInt("wsport", port);
	}
	
	
	
	
	private void onStringMessage(String txt) {
		if (txt==null) return;

		Log.d("onStringMessage", "ws msg "+txt);
		int pos;
		
		// Drops everything up to and including the first colon-space, so bob: @android hello
		// becomes @android hello.
		if ((pos = txt.indexOf(": ")) >= 0)
			txt = txt.substring(pos+2);
		
		// Only an address at the very start is removed. Here pos is 0 and becomes 2, and
		// substring(2+7) skips the nine characters of @android plus its space. That leaves hello,
		// and trim then removes surrounding whitespace.
		if ((pos = txt.indexOf("@"+id+" ") ) == 0) {
			pos += 2; // '@' and trailing space
			txt = txt.substring(pos+id.length());
			}
		
		txt = txt.trim();

		if (msgHandler!=null)
			msgHandler.onMessage(txt);
			
	}
	
	
	/**
	 * Static, so it is shared by every instance. startConnection clears it to cancel a stop that
	 * is still waiting.
	 */
	private static boolean closing = false;



	public void startConnection() {

		if (!enabled)
			return;

		closing = false;
		// A live connection is reused. A client that is no longer connected is replaced by a new
		// connection thread.
		if (wsa!=null && wsa.isConnected())
			return;

		new Thread(new Runnable() {
			public void run() {
				Socket sock = null;
				try {
					Log.d("startConnection", "start");								
				
					if (secureWS) {
					    TrustManager[] trustAllCerts = new TrustManager[] {
							    new X509TrustManager() {
							        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
							            return new X509Certificate[0];
							        	}
							        public void checkClientTrusted(X509Certificate[] certs, String authType) {}
							        public void checkServerTrusted(X509Certificate[] certs, String authType) {}
							    }
							};
					    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
					        @Override
					        public boolean verify(String hostname, SSLSession session) {
					                return true;
					            }
					        };
					    SSLContext sc = SSLContext.getInstance("TLS");
					    sc.init(null, trustAllCerts, new SecureRandom());
					  SSLSocket sslsock = (SSLSocket)sc.getSocketFactory().createSocket(host, port);
					  sock = sslsock;
					  // The handshake is forced here so TLS errors reach the catch below before
					  // the websocket layer starts.
					  sslsock.startHandshake();
					  }
					else {
						sock = new Socket(host, port);
						}

					Log.d("startConnection", "sock "+sock.isConnected());
							
					CliWebsocket.FrameListener onListener = new CliWebsocket.FrameListener() {

						@Override
						public void onWebsocketConnected(CliWebsocket ws) {
							// The first message sent after the websocket opens is join, the
							// channel, the id and a trailing space.
							ws.sendMsg("join "+channel+" "+id+" ");
							Log.d("startConnection", "ws connected");								
						}

						@Override
						public void onWebsocketString(CliWebsocket ws, String msg) {
							onStringMessage(msg);
						}

						@Override
						public void onWebsocketBytes(CliWebsocket ws, byte[] buffer, int off, int len) {
						}
					};
					
					wsa = new CliWebsocket(sock, onListener);
					wsa.id = id;


					Log.d("startConnection", "ws run");									
					// Blocks this thread for the lifetime of the connection. The socket is closed
					// only after run returns.
					wsa.run();
					sock.close();
					Log.d("startConnection", "ws end");									
				}
				
				catch (Exception e) {
					e.printStackTrace();
					try { if (sock!=null) sock.close(); } catch (Exception ce) {}
				}
				
			}
		}
		).start();
	}	
	
	
	public void stopConnection() {
		if (wsa!=null) {
			closing = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					// Waits ten seconds, then terminates only if no startConnection has cleared
					// closing in the meantime.
					Thread.sleep(10000);
					if (wsa!=null && closing) {
						wsa.terminate();
						wsa = null;
						}
					}

				catch (Exception e) {
					e.printStackTrace();
				}

			}
			}).start();
		}
	}
	
	
}
