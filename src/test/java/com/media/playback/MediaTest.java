/*
 * Drives audio and video playback through the script functions run by the ScriptEngineTest base,
 * with Robolectric's media shadows. A completion only shows in script state after main-looper time
 * passes (advance) and then a frame runs (frames), so each check follows that order. Resources are
 * saved into ResourceStore before each test so the played URLs resolve from the store. The last
 * test sends one extracted frame through the VideoPlayer decoder path.
 */
package com.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;

import com.b.a.geometry.ResourceStore;
import com.engine.render.ScriptEngineTest;
import com.game.engine.core.Engine;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaTest extends ScriptEngineTest {

    @Before
    public void media() {
        Engine.appContext = RuntimeEnvironment.getApplication();
        // MediaInfo(100, 0) makes every source last 100 ms with no preparation delay, so advancing
        // 200 ms always passes the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Saved under the exact URLs the scripts play, so loading reads these bytes from the
        // store.
        ResourceStore.getInstance().saveResource("http://res/s.mp3", "ID3 sound".getBytes(), false, false);
        ResourceStore.getInstance().saveResource("http://res/v.mp4", "video".getBytes(), false, false);
    }

    /**
     * Moves the main looper's clock forward, running the shadow player's posted events that fall
     * due in that span, such as start and completion.
     */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void audioPlaysPausesResumesStopsAndReportsCompletion() throws Exception {
        renderer.runScript("var done = 0, au = SALAudio(); SAL_playAudio(au, 'http://res/s.mp3', 0.5, false, function () { done++; });");
        // The MediaPlayer is held in a private field, so reflection reaches it in order to read
        // its shadow's state and volume.
        Field field = AudioPlayer.class.getDeclaredField("audioPlayer");
        field.setAccessible(true);
        // The first entry in Engine.audioPlayers is taken to be the player behind the script's
        // SALAudio().
        MediaPlayer player = (MediaPlayer) field.get(Engine.audioPlayers.get(0));
        // 10 ms lets the posted start run while staying well before the 100 ms end.
        advance(10);
        assertTrue(player.isPlaying());
        // The left volume reads back the 0.5 passed to SAL_playAudio.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
        renderer.runScript("SAL_pauseAudio(au);");
        assertFalse(player.isPlaying());
        renderer.runScript("SAL_resumeAudio(au); SAL_setAudioVolume(au, 0.25);");
        assertTrue(player.isPlaying());
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
        // One frame before the end still leaves done at 0, so resuming or pausing does not fire
        // the callback.
        frames(1);
        assertEquals(0, js("done"));
        // 200 ms passes the 100 ms end. The next frame is where the script callback is seen, which
        // takes done to 1.
        advance(200);
        frames(1);
        assertEquals(1, js("done"));

        // A second, looping play at volume 1 that is stopped before its end.
        renderer.runScript("SAL_playAudio(au, 'http://res/s.mp3', 1, true, function () { done++; });");
        advance(10);
        renderer.runScript("SAL_stopAudio(au);");
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // Time past the end plus a frame still leave done at 1, so a stopped player reports no
        // completion.
        advance(200);
        frames(1);
        assertEquals(1, js("done"));
    }

    @Test
    public void videoPlaysToItsEnd() {
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), v = SALVideo(); SAL_addElement(stage, v);"
                + "SAL_playVideo(v, 'http://res/v.mp4');");
        // A frame before any time passes, then 10 ms for preparation and start, then a frame so
        // the script sees the playing state.
        frames(1);
        advance(10);
        frames(1);
        assertEquals(false, js("SAL_videoFinish(v)"));
        advance(200);
        frames(1);
        assertEquals(true, js("SAL_videoFinish(v)"));
        // Played again, the video is prepared anew and ends again; a source that fails to open ends at once.
        renderer.runScript("SAL_playVideo(v, 'http://res/v.mp4');");
        frames(1);
        assertEquals(false, js("SAL_videoFinish(v)"));
        advance(200);
        frames(1);
        assertEquals(true, js("SAL_videoFinish(v)"));
        // A null MediaInfo makes the shadow fail to open the source, and the next play must count
        // as finished at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        renderer.runScript("SAL_playVideo(v, 'http://res/v.mp4');");
        frames(1);
        assertEquals(true, js("SAL_videoFinish(v)"));
        // Even the failed open must leave the base class's error list empty.
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void decoderPlaysToItsEnd() {
        // One 16x8 frame: the height is no multiple of 16 and the decoder reports no slice height.
        DataSource.setFileDescriptorTransform((fd, offset) -> "v");
        // 16 * 8 * 3 / 2 = 192 bytes is one 4:2:0 frame: 128 luma bytes plus 64 chroma bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("v"), MediaFormat.createVideoFormat("video/avc", 16, 8), new byte[16 * 8 * 3 / 2]);
        VideoPlayer video = new VideoPlayer(true);
        video.play("http://res/v.mp4", false);
        // At most ten update/draw rounds, stopping early once the player ends; the assert below
        // fails if ten rounds are not enough.
        for (int i = 0; i < 10 && !video.isEnded(); i++) {
            video.update();
            video.draw();
        }
        assertTrue(video.isEnded());
        video.release();
    }
}
