package com.media.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.b.a.geometry.ResourceStore;

import java.io.FileDescriptor;

import org.json.JSONObject;

/**
 * 音频的播放器
 */
public class AudioPlayer {

	private MediaPlayer audioPlayer;
	private boolean looping = false;
	private boolean completed = false;
	private JsonCallback completionCallback;
	/**
	 * Volume of the audio track (a value between 0.0 and 1.0).
	 */
	private float volume = 1f;
	/**
	 * The current sound url
	 */
	private String currentUrl = "";
	
	public AudioPlayer() {
		audioPlayer = new MediaPlayer();
		audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
		audioPlayer.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				// play only stores volume and looping; they reach the player here, once the newly
				// prepared source has started.
				audioPlayer.setVolume(volume, volume);
				audioPlayer.setLooping(looping);
			}
		});
		
		audioPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Only a flag is set here; the completion callback runs when fireCompletion is
				// called.
				completed = true;
			}
		});
	}

	/**
	 * Plays a sound. If there's already a sound playing, it will be stopped.
	 * @param url the url to the sound file.
	 * @param volume the volume (between 0 and 1).
	 * @param looping Whether to loop (restart) the sound when it finished playing.
	 */
	public void play(final String url, final float volume, final boolean looping) {
		if (url.length() <= 0) {
			return;
		}
		this.clampVolume(volume);
		this.completed = false;
		this.looping = looping;
		currentUrl = url;
		if (ResourceStore.getInstance().hasResource(url)) {
			loadSource(url);
		} else {
			Engine.requestFiles(new String[] { url }, new JsonCallback() {
				@Override
				public void onComplete(JSONObject result) {
					loadSource(url);
				}
			}, false);
		}
	}
	public void pause() {
		// pause is only valid while started, so calls in other states are ignored.
		if (this.audioPlayer.isPlaying()) {
			this.audioPlayer.pause();
		}
	}
	public void resume() {
		this.audioPlayer.start();
	}
	public void stop() {
		// Clearing currentUrl makes a download that finishes after stop fail the url check in
		// loadSource, so it does not start playing.
		this.currentUrl = "";
		this.audioPlayer.stop();
		this.completed = false;
	}
	/**
	 * Sets the volume.
	 * @param volume a value between 0.0 and 1.0 (inclusive).
	 */
	public void setVolume(float volume) {
		this.clampVolume(volume);
		this.audioPlayer.setVolume(this.volume, this.volume);
	}

	/**
	 * Loads a sound source.
	 */
	private void loadSource(String url){
		//when change url, ignore  loadSource;
		if (!url.equals(currentUrl)) {
			return;
		}
		
		FileDescriptor descriptor = ResourceStore.getInstance().createTempAudioFd(url);
		// With no descriptor the player is left untouched and keeps any earlier sound.
		if (descriptor != null) {	
			try {
				// reset returns the player to the idle state that setDataSource requires, whatever
				// it was doing before.
				this.audioPlayer.reset();
				this.audioPlayer.setDataSource(descriptor);
				this.audioPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps volume within 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
	 */
	private void clampVolume(float volume) {
		this.volume = volume;
		if (volume > 1) {
			this.volume = 1;
		} else if (volume < 0) {
			this.volume = 0;
		}
	}
	public void setCompletionCallback(JsonCallback callback) {
		this.completionCallback = callback;
	}
	public boolean isCompleted(){
		return this.completed;
	}
	public void fireCompletion(){
		if (this.completionCallback == null) return;
		JsonCallback cb = this.completionCallback;
		// The callback is cleared before it runs, so it fires at most once per registration and
		// may register a new one from inside onComplete.
		this.setCompletionCallback(null);
		cb.onComplete(null);
	}
}
