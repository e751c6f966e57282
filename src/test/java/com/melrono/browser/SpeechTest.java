/*
 * Tests the page's speech calls against Robolectric's text-to-speech shadow. It covers writing a
 * WAV with a JavaScript callback, speaking given or clipboard text, choosing a voice across a
 * pause and resume, speaking the selection on a headset button, and remote speech through a local
 * WebSocket relay. Each test first makes a call that creates the engine, then plays the engine's
 * side with engineReady, then idles before checking what was spoken or written. The relay test
 * waits on the relay's console output to see joins, replies and leaves.
 */
package com.melrono.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import relay.Relay;

public class SpeechTest extends Browser {

    /** The engine's part, as a device's plays it: a voice, then onInit, and files written when asked. */
    static ShadowTextToSpeech engineReady() {
        // This only finds the engine after the app has constructed one; before that it is null and
        // setVoice would throw, which is why callers idle or await first.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        tts.setVoice(new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new java.util.HashSet<>()));
        ShadowTextToSpeech engine = shadowOf(tts);
        // Set before onInit, so requests the app queued while the engine was starting see a
        // successful file synthesis when they are released.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // Firing the app's init listener by hand is what releases its queued requests, so callers
        // must idle afterwards before asserting.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    /**
     * The assertion on 51 shows that files for this page go in a folder named after it:
     * bof/mypage.html keeps its WAVs in bof/mypage.
     */
    void localPage() { page("file://" + a.initrep + "/bof/mypage.html"); }

    // job 16
    @Test
    public void pageSpeaksWritesWavAndGetsItsCallback() throws Exception {
        localPage();
        // As 51 and 53 show, "a.wav" lands in bof/mypage/a.wav and "done" with "7" becomes the
        // call javascript:done("7").
        a.jsAndroid.writeTTS("hi", "a.wav", "done", "7");
        // The engine must exist before engineReady looks it up.
        idle();
        ShadowTextToSpeech engine = engineReady();
        idle();
        assertEquals(new File(a.initrep, "bof/mypage/a.wav"), engine.getLastSynthesizeToFile());
        assertTrue(engine.getLastSynthesizeToFile().exists());
        assertEquals("javascript:done(\"7\");", loaded());

        a.jsAndroid.playTTS("hello");
        idle();
        assertEquals("hello", engine.getLastSpokenText());
        // With a blank argument the clipboard is read instead; an empty clipboard speaks nothing,
        // so 63 can only see the clipboard text.
        a.jsAndroid.autoTTS(" "); // an empty clipboard
        idle();
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "from the clipboard"));
        a.jsAndroid.autoTTS(" ");
        idle();
        assertEquals("from the clipboard", engine.getLastSpokenText());

        // a pause shuts the engine down; a voice chosen after the resume is set when it is up again
        c.pause().resume();
        ShadowTextToSpeech.addVoice(new Voice("fr-fr", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new java.util.HashSet<>()));
        a.jsAndroid.setTTSvoice("fr-fr");
        a.jsAndroid.playTTS("encore");
        idle();
        // a second request while the engine starts waits for it; this engine has no current voice
        a.jsAndroid.playTTS("encore une fois");
        idle();
        // The resume built a new engine, so the old shadow would report stale text.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Null here shows that both requests are still waiting for this engine's init.
        assertNull(engine.getLastSpokenText());
        // After init the voice chosen on 68 is applied, and the last request is the one heard.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals("fr-fr", engine.getCurrentVoice().getName());
        assertEquals("encore une fois", engine.getLastSpokenText());
    }

    @Test
    public void mediaButtonSpeaksTheSelectionWithTheSettingOn() {
        menu(R.id.action_more);
        item("Settings");
        ((CheckBox) dialog().findViewById(R.id.ChkTTS)).setChecked(true);
        start();
        page("https://www.example.org/");
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        a.sendBroadcast(press);
        idle();
        // The app answers by passing the page's selection to autoTTS through JavaScript.
        assertEquals("javascript:Android.autoTTS(document.getSelection().toString());", loaded());
    }

    // job 17
    @Test
    public void remoteSpeechOverTheRelay() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port; getPort() gives the real one once the server is
        // bound.
        Relay relay = new Relay(new InetSocketAddress("127.0.0.1", 0), "tts", new PrintStream(out, true));
        relay.start();
        // onStart prints this line, so the port is known before it is stored below.
        await(() -> out.toString().startsWith("relay on port"));
        a.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
                .putString("wshost", "127.0.0.1").putInt("wsport", relay.getPort()).commit();
        start();
        localPage();
        a.jsAndroid.autoTTSWS();
        await(() -> out.toString().contains("android joined tts"));

        // The relay sends this to every other member of "tts" as from "console".
        relay.say("@android playtts bonjour");
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        ShadowTextToSpeech engine = engineReady();
        await(() -> "bonjour".equals(engine.getLastSpokenText()));

        relay.say("@android writetts salut");
        await(() -> out.toString().contains("android: [\"writetts done\"]"));
        relay.say("@android loadtts k1 hello");
        await(() -> out.toString().contains("android: id:k1 data:audio/x-wav;base64,"));
        byte[] wav = Files.readAllBytes(new File(a.initrep, "bof/mypage/loadtts.wav").toPath());
        // Base64.DEFAULT wraps lines, so the data spans several console lines; splitting only
        // where a new "android" or "relay" line starts keeps it whole.
        String sent = out.toString().split("android: id:k1 data:audio/x-wav;base64,")[1].split("\nandroid|\nrelay")[0];
        assertArrayEquals(wav, Base64.decode(sent, Base64.DEFAULT));
        // Without the "@android" prefix this still reaches the app, whose reply must carry the
        // file written on 115.
        relay.say("readtts");
        String written = Base64.encodeToString(Files.readAllBytes(new File(a.initrep, "bof/mypage/writetts.wav").toPath()), Base64.DEFAULT);
        await(() -> out.toString().contains("android: data:audio/x-wav;base64," + written));

        a.jsAndroid.autoTTSWSstop();
        await(() -> out.toString().contains("android left tts"));
        relay.stop();
    }
}
