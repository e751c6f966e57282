/*
 * Speaks text, or renders it to an audio file, through the Android TextToSpeech engine, holding
 * one request of each kind until the engine is ready. playTTS(String) and writeTTS(...) store the
 * request in fields and, if there is no engine, create one through start(). They flush the request
 * at once only when ttsReady is set. Otherwise onInit applies voice, pitch and rate, then flushes
 * the pending text and file. A second request made before the flush replaces the first. When an
 * utterance finishes, the progress listener forwards the stored callback name and parameters to
 * MsgBroker.
 */
package com.melrono.browser;

import android.annotation.SuppressLint;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.WebView;

import calrotor.msging.MsgBroker;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class FeatureTTS implements TextToSpeech.OnInitListener {
	
	MainActivity mainActivity = null; 
	WebView myWebView = null; 
	
	private TextToSpeech 	tts = null;
	private boolean 		ttsReady = false;
	private float			ttsPitch = 1.0f;
	private float			ttsSpeed = 1.0f;
	private String			ttsVoice = null;
	private String			tts_txt = null;

	private String			fileTxt	 = null;
	private File			fileDest;
	private String			fileCallback = null;
	private ArrayList<String> 		fileCbParams = null;
	
	
	public FeatureTTS(MainActivity act) {
		mainActivity = act;
		myWebView = mainActivity.myWebView;
	}
	
	
	/**
	 * tts_txt is cleared after queueing so a later onInit does not speak it again. QUEUE_ADD
	 * places the text behind anything already being spoken.
	 */
	private void playTTS() {
		Log.d("TTS", "playTTS " + (tts!=null) + " " + tts_txt );
		if (tts!=null && tts_txt!=null) {
			tts.speak(tts_txt, TextToSpeech.QUEUE_ADD, null);
			tts_txt=null;
			}
	}
	
	
	@SuppressLint("NewApi") 
	private void writeTTS() {
		Log.d("TTS", "writeTTS " + (tts!=null) + " " + fileTxt );
		// This version check guards the whole if that follows, so below API 21 fileTxt stays
		// pending.
		if (Build.VERSION.SDK_INT >= 21)	
		if (tts!=null && fileTxt!=null) {
			String utId = "ttsandroid";
			// When the second callback parameter is present it becomes the utterance id; otherwise
			// ttsandroid is used.
			if (fileCbParams!=null && fileCbParams.size()>=2)
				utId = fileCbParams.get(1);
			tts.synthesizeToFile(fileTxt, null, fileDest, utId);
			fileTxt=null;
			}
	}
	

	
	
	
	public void setTTSvoice( String v ) {
		Log.d("TTS", "setTTSvoice " + v);
		ttsVoice = v;
		// Before init the name is only stored, and onInit applies it.
		if (ttsReady) {
			initTTSVoice();
			}
	}
	
	public void setTTSpitch( String p ) {
		try {
			float pf = Float.parseFloat(p);
			// Zero and negative values are ignored, and unparseable or null input throws and is
			// caught below. In both cases the previous pitch is kept.
			if (pf<=0)
				return;
			ttsPitch = pf;
			if (ttsReady)
				tts.setPitch(pf);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void setTTSspeed( String s ) {
		try {
			float sf = Float.parseFloat(s);
			if (sf<=0)
				return;
			ttsSpeed = sf;		
			if (ttsReady)
				tts.setSpeechRate(sf);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	@SuppressLint("NewApi") private void initTTSVoice() {
		if (Build.VERSION.SDK_INT >= 21) {
			Set<Voice> vs = tts.getVoices();
			if (vs!=null) {
				// Selects the voice whose name equals ttsVoice exactly. With no match, or a null
				// name, the engine keeps its current voice.
				for(Voice v : vs ) {
					if (ttsVoice!=null && ttsVoice.equals( v.getName() )) {
						tts.setVoice(v);
						}
					}
				}
			else
				Log.d("TTS", "no voices"); 
			}
	}
	
	
	@SuppressLint("NewApi") 
	@Override
	public void onInit(int status) {
		// On failure ttsReady stays false and any pending requests stay stored.
		if (status < 0) {
			Log.w("TSS", "init error "+status);
			return;
			}

		Log.d("TTS", "ready");
		ttsReady = true;
		
		if (Build.VERSION.SDK_INT >= 21) {
			Voice v = tts.getVoice();
			if (v!=null)
			Log.d("TTS","current: " + v.getName() + " "+ v.toString() + 
					" " + v.isNetworkConnectionRequired() );
			}
		
		initTTSVoice();
		tts.setPitch(ttsPitch);
		tts.setSpeechRate(ttsSpeed);
		playTTS();
		writeTTS();
	}
	
	

	public void start() {
			if (tts==null) {
				tts = new TextToSpeech(mainActivity, this);
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(String utteranceId) {
						Log.d("TTS", "synthesizeToFile onStart: " + utteranceId);
					}
				    @Override
				    public void onDone(String utteranceId) {
						Log.d("TTS", "synthesizeToFile done: " + utteranceId);						
						// Reads fileCallback and fileCbParams as they are when the utterance ends,
						// so a newer writeTTS call in between changes what is sent.
						if (fileCallback!=null && fileCallback.length()>0)
							MsgBroker.send(fileCallback, fileCbParams);
				    }
				    @Override
					public void onError(String utteranceId) {
						Log.d("TTS", "synthesizeToFile onError: " + utteranceId);
				    }
				    });
				}
	}
	
	
	public void shutdown() {
		if (tts!=null) {
			// Clearing the engine and the ready flag makes the next play or write create a new
			// engine.
			tts.shutdown();
			tts = null;
			ttsReady = false;
		}
	}
	
	public void playTTS(String txt) {
		tts_txt = txt;
		if (tts==null) {
			start();
		}
		else if (ttsReady)
			playTTS();
	}
	
	
	File getPageDir() {
		return new File( mainActivity.initrep + "/bof/"+ mainActivity.pageName ); 	
	}

	public void writeTTS(String txt, String name, String newCallback, ArrayList<String>newCbParams ) {
		Log.d("TTS", "writeTTS "+name+" "+newCallback+" "+txt);		
	
		File dirFile = getPageDir();
		if (!dirFile.exists())
			dirFile.mkdir();
		
		// Only letters, digits, underscores and dots pass, so the name cannot contain a slash. A
		// null name throws here. The page directory has already been created above, even when the
		// name is rejected.
		if (!name.matches("^[\\w_\\.]+$")) {
			Log.d("writeTTS", "name error");
			return;
			}
		
		fileDest = new File( dirFile, name );
		fileTxt = txt;		
		fileCallback = newCallback;
		fileCbParams = newCbParams;		
		
		if (tts==null) {
			start();
		}
		else if (ttsReady)
			writeTTS();
				
	}
	
	
}
