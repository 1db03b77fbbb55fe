/*
 * Fronts one playback engine at a time, IjkPlayer, ExoPlayerEngine or NativePlayer, chosen on each
 * play or playUrl. The choice comes from the decoder stored for that URL in PlayedUrlStore, else
 * the global preference, and the automatic setting is resolved through DecoderSelector. Most
 * queries and commands are forwarded to the current engine and return a neutral value when there
 * is none. The class also owns volume and mute, which are clamped, gated on audio focus when the
 * system volume is used, applied to the system stream or the engine, and saved to preferences on
 * release.
 */
package com.valsano.perfectplayer.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.plugin.PluginFactory;
import com.valsano.perfectplayer.plugin.PluginIPTV;

import java.util.ArrayList;

public class PlayerController {
	public final static String[] DEINT_MODES = new String[]{"default", "off", "on"};
	public final static String[] ASPECT_MODES = new String[]{"default", "original", "4:3", "16:9", "16:10", "14:9", "221:100", "5:4"};
	public final static String[] ZOOM_MODES = new String[]{"default", "normal", "fitWidth", "stretch"};

	/**
	 * Static and replaced by each constructor call. getPlayableUrl reads it, so no plugin rewrites
	 * URLs until a controller has been built.
	 */
	private static ArrayList<PluginIPTV> iptvPlugins = null;

	private BasePlayer delegate = null;
	private SurfaceView surface = null;
	protected PlayerCallback callback = null;

	/**
	 * Zero or less means unknown. updateVideoSize fills these from the surface, and setVideoSize
	 * fills them from the caller.
	 */
	public int videoWidth = 0;
	public int videoHeight = 0;

	private final boolean isTv;
	protected float volume = 1.0f;
	protected boolean muted = false;
	protected AudioManager audioManager = null;
	private boolean hasAudioFocus = false;
	protected AudioManager.OnAudioFocusChangeListener focusListener = null;

	public PlayerController() {
		// isTv is true only when the UI mode is television and the device is neither a Fire TV nor
		// a BRAVIA model below API 23. When isTv is set, applyVolume ignores calls that don't
		// update the OSD.
		boolean isBroken = Build.MODEL != null && Build.MODEL.toUpperCase().contains("BRAVIA") && Build.VERSION.SDK_INT < 23;

		boolean isFireTv = false;
		try {
			isFireTv = MainActivity.appContext.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
		} catch (Exception e) {
		}

		UiModeManager uiModeManager = null;
		try {
			uiModeManager = (UiModeManager) MainActivity.instance.getSystemService(Context.UI_MODE_SERVICE);
		} catch (Exception e) {
		}

		isTv = !isBroken && !isFireTv && uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

		requestAudioFocus();

		volume = MainActivity.preferences.getFloat("pref_key_volume", 1.0f);
		muted = MainActivity.preferences.getBoolean("pref_key_mute", false);

		PlayedUrlStore.load();

		PluginFactory.loadPlugins(MainActivity.appContext, MainActivity.preferences.getString("pref_key_plugins_dir", null));

		iptvPlugins = PluginFactory.getIPTVPlugins();
	}

	/**
	 * Used only when no size is known: the surface size is swapped if needed so width is the
	 * larger side. A 1080x1920 portrait surface gives 1920x1080.
	 */
	private void updateVideoSize() {
		if (surface != null && isVideoSizeUnknown()) {
			videoWidth = surface.getWidth();
			videoHeight = surface.getHeight();

			if (videoWidth < videoHeight) {
				int t = videoWidth;
				videoWidth = videoHeight;
				videoHeight = t;
			}
		}
	}

	private void clampVolume() {
		// The limit is 2 (boost) unless isActive is true for a non-Ijk engine, in which case it
		// is 1.
		float maxVolume = isActive() && !(delegate instanceof IjkPlayer) ? 1 : 2;

		// Example: volume 1.5 becomes 1 while an ExoPlayerEngine is playing. With IjkPlayer it
		// stays 1.5 and is applied as a boost.
		if (volume > maxVolume) {
			volume = maxVolume;
		}

		if (volume < 0) {
			volume = 0;
		}
	}

	/**
	 * With the system-volume preference on, the stream volume is set to the volume capped at 1 and
	 * scaled to the stream's range, and muted gives 0. For example, 0.6 of a 15-step stream gives
	 * step 9. Otherwise the engine receives the capped value. Any part above 1 reaches only
	 * IjkPlayer, as a boost factor.
	 */
	void applyVolume(boolean updateOsd) {
		if (updateOsd == true || !isTv) {
			clampVolume();

			boolean useVoluemControls = MainActivity.preferences.getBoolean("pref_key_change_system_volume", true);

			if (useVoluemControls) {
				float vol = muted ? 0 : volume > 1f ? 1f : volume;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(vol * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
			} else if (delegate != null) {
				delegate.setVolume(volume > 1f ? 1f : volume, muted);
			}

			if (delegate instanceof IjkPlayer) {
				if (volume > 1f) {
					((IjkPlayer) delegate).setVolumeBoost(volume);
				} else {
					((IjkPlayer) delegate).setVolumeBoost(1f);
				}
			}
		}
	}

	/**
	 * Maps the decoder value to an engine, and a null value, which DecoderSelector can return,
	 * falls through to NativePlayer. An engine of the right type is reused. Switching stops the
	 * old engine and gives the new one the stored surface and callback, which is why setSurface
	 * and setCallback keep copies.
	 */
	private void applyDecoder(String decoderPref) {
		if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoderPref) ||
				MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decoderPref)) {
			// hw, sw -> IjkPlayer

			if (delegate == null || !(delegate instanceof IjkPlayer)) {
				if (delegate != null) {
					delegate.stop();
					delegate = null;
				}

				delegate = new IjkPlayer(this);
				delegate.attachSurface(surface);
				delegate.setListener(callback);
			}

			((IjkPlayer) delegate).setHardwareDecode(MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoderPref));
		} else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoderPref)) {
			// hw+ -> ExoPlayer

			if (delegate == null || !(delegate instanceof ExoPlayerEngine)) {
				if (delegate != null) {
					delegate.stop();
					delegate = null;
				}

				delegate = new ExoPlayerEngine(this);
				delegate.attachSurface(surface);
				delegate.setListener(callback);
			}
		} else {
			// native and anything else -> NativePlayer

			if (delegate == null || !(delegate instanceof NativePlayer)) {
				if (delegate != null) {
					delegate.stop();
					delegate = null;
				}

				delegate = new NativePlayer(this);
				delegate.attachSurface(surface);
				delegate.setListener(callback);
			}
		}
	}

	/**
	 * One unit of delta moves volume by 0.025, and any change clears mute. A step that crosses 1
	 * in either direction stops at 1, so entering boost takes another press. From 0.99, up gives
	 * 1.015, which is set back to 1, and the next up gives 1.025. Values within 0.005 of 1 are
	 * first snapped to 1.
	 */
	private void adjustVolume(float delta) {
		// check for audio focus if we are going to control system volume
		if (MainActivity.preferences.getBoolean("pref_key_change_system_volume", true)) {
			if (hasAudioFocus == false) {
				return;
			}
		}

		if (volume > 0.995f && volume < 1.005f) {
			volume = 1f;
		}

		float prev = volume;

		volume += delta * 0.025f;

		if (prev < 1f && volume > 1f || prev > 1f && volume < 1f) {
			volume = 1f;
		}

		muted = false;
		applyVolume(true);
	}

	public static String getPlayableUrl(Channel channel) {
		String url = null;

		if (channel != null && channel.url != null) {
			url = channel.url;

			if (iptvPlugins != null) {
				for (PluginIPTV plugin : iptvPlugins) {
					url = plugin.getConstantURL(url);
					if (url == null) {
						break;
					}
				}
			}

			if (url != null) {
				int udp = url.toUpperCase().indexOf("UDP");

				if (udp != -1) {
					url = url.substring(udp);
				}

				if (channel.extraUrl != null) {
					url += channel.extraUrl;
				}
			}
		}

		return url;
	}

	public static void saveDecoderFor(String url, String decoder) {
		if (!TextUtils.isEmpty(url)) {
			// Keyed by String.hashCode of the playable URL, the same key play uses for its lookup.
			// lastModified is set so that load does not treat the record as blank.
			int key = url.hashCode();

			PlayedUrlStore.PlayedUrlEntry value = PlayedUrlStore.getEntry(key);

			if (value == null) {
				value = new PlayedUrlStore.PlayedUrlEntry();
			}

			value.decoder = decoder;
			value.lastModified = System.currentTimeMillis();

			PlayedUrlStore.put(key, value);
			// Written to disk at once.
			PlayedUrlStore.save();
		}
	}

	public static void setDecoder(Channel channel, String decoder) {
		saveDecoderFor(getPlayableUrl(channel), decoder);
	}

	public int getDeintIndex() {
		return delegate != null ? delegate.getDeintIndex() : 0;
	}

	public int getAspectIndex() {
		return delegate != null ? delegate.getAspectIndex() : 0;
	}

	public int getZoomIndex() {
		return delegate != null ? delegate.getZoomIndex() : 0;
	}

	public Bitmap getSnapshot() {
		return delegate != null ? delegate.getSnapshot() : null;
	}

	public boolean isHardwareDecoding() {
		return delegate != null ? delegate.isHardwareDecoding() : false;
	}

	/**
	 * Without an engine, this falls back to PlayedUrlStore's position rule, under which finished
	 * items give -1.
	 */
	public long getPlayedPosition(int key) {
		return delegate != null ? delegate.getSavedPosition(key) : PlayedUrlStore.getPosition(key);
	}

	/**
	 * A granted request sets hasAudioFocus at once, and the listener then tracks later losses and
	 * gains. The manager and the listener are each created once and reused.
	 */
	public void requestAudioFocus() {
		if (hasAudioFocus == false) {
			if (audioManager == null) {
				audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
			}

			if (focusListener == null) {
				focusListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
						if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
							hasAudioFocus = false;
						} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
							hasAudioFocus = false;
						} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
							hasAudioFocus = true;
						}
					}
				};
			}

			int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				hasAudioFocus = true;
			}
		}
	}

	public void changeVolume(float delta) {
		// The sign is inverted, so a positive delta lowers the volume.
		adjustVolume(-delta);
	}

	public void seekPercent(float percent, boolean absolute) {
		if (delegate != null) {
			delegate.seekPercent(percent, absolute);
		}
	}

	/**
	 * Lets the engine re-apply its display settings for the new size.
	 */
	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;

		if (delegate != null) {
			delegate.applySettings();
		}
	}

	public void setSurface(SurfaceView view) {
		surface = view;

		if (delegate != null) {
			delegate.attachSurface(view);
		}
	}

	public void setCallback(PlayerCallback callback) {
		this.callback = callback;

		if (delegate != null) {
			delegate.setListener(callback);
		}
	}

	/**
	 * While the engine is still connecting, the request is dropped, not queued. The decoder is the
	 * one saved for this URL, else pref_key_decoder, else native. A fixed choice resets
	 * DecoderSelector so retry state from an earlier item is not reused.
	 */
	public void play(Channel channel) {
		if (delegate != null && delegate.isConnecting()) {
			return;
		}

		updateVideoSize();

		String decoderPref = null;
		String url = getPlayableUrl(channel);

		if (url != null) {
			PlayedUrlStore.PlayedUrlEntry data = PlayedUrlStore.getEntry(url.hashCode());

			if (data != null) {
				decoderPref = data.decoder;
			}
		}

		if (decoderPref == null) {
			decoderPref = MainActivity.preferences.getString("pref_key_decoder",
					MainActivity.appContext.getString(R.string.array_decoder_value_native));
		}

		if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderPref)) {
			decoderPref = DecoderSelector.selectSource(channel);
		} else {
			DecoderSelector.reset();
		}

		applyDecoder(decoderPref);

		if (delegate != null) {
			delegate.play(channel);
		}
	}

	public void playUrl(String url, String key, int width, int height) {
		if (delegate != null && delegate.isConnecting()) {
			return;
		}

		updateVideoSize();

		String decoderPref = null;

		// Unlike play, the stored decoder is looked up by the hash of key, not of url. A null key
		// therefore always falls back to the global preference.
		if (key != null) {
			PlayedUrlStore.PlayedUrlEntry data = PlayedUrlStore.getEntry(key.hashCode());

			if (data != null) {
				decoderPref = data.decoder;
			}
		}

		if (decoderPref == null) {
			decoderPref = MainActivity.preferences.getString("pref_key_decoder",
					MainActivity.appContext.getString(R.string.array_decoder_value_native));
		}

		if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderPref)) {
			decoderPref = DecoderSelector.selectUrl(url, key, width, height);
		} else {
			DecoderSelector.reset();
		}

		applyDecoder(decoderPref);

		if (delegate != null) {
			delegate.open(url, key, width, height);
		}
	}

	/**
	 * Returns false without an engine; otherwise returns the engine's restart result.
	 */
	public boolean stop(boolean internal) {
		return delegate != null ? delegate.restart(internal) : false;
	}

	public void queue(Channel channel) {
		if (delegate != null) {
			delegate.requestChannel(channel);
		}
	}

	public void pauseOrResume(boolean resume) {
		if (delegate != null) {
			delegate.pauseOrResume(resume);
		}
	}

	public void setAudioOffset(int offset) {
		if (delegate != null) {
			delegate.setOffset(offset);
		}
	}

	public void setDisplaySize(int aspectRatio, int zoomMode) {
		if (delegate != null) {
			delegate.setDisplayMode(aspectRatio, zoomMode);
		}
	}

	// True while no video size is known yet
	public boolean isVideoSizeUnknown() {
		return videoWidth <= 0 || videoHeight <= 0;
	}

	public boolean replay() {
		return delegate == null ? false : delegate.replay();
	}

	public void setMuted(boolean isMuted) {
		boolean useVoluemControls = MainActivity.preferences.getBoolean("pref_key_change_system_volume", true);

		// check for audio focus if we are going to control system volume
		if (useVoluemControls) {
			if (hasAudioFocus == false) {
				return;
			}
		}

		muted = isMuted;
		applyVolume(true);
	}

	public void selectAudioTrack(int index) {
		if (delegate != null) {
			delegate.selectAudioTrack(index);
		}
	}

	public boolean stop() {
		return stop(false);
	}

	public void selectSubtitle(int index) {
		if (delegate != null) {
			delegate.selectSubtitle(index);
		}
	}

	/**
	 * audioManager was set by requestAudioFocus in the constructor. Volume and mute are saved with
	 * apply, which writes asynchronously.
	 */
	public void release() {
		if (delegate != null) {
			delegate.stop();
			delegate = null;
		}

		audioManager.abandonAudioFocus(focusListener);

		SharedPreferences.Editor editor = MainActivity.preferences.edit();

		editor.putFloat("pref_key_volume", volume);
		editor.putBoolean("pref_key_mute", muted);

		editor.apply();
	}

	public void setDeintIndex(int index) {
		if (delegate != null) {
			delegate.setDeintIndex(index);
		}
	}

	public boolean isActive() {
		return delegate != null ? delegate.isPlaying() : false;
	}

	public boolean isPaused() {
		return delegate != null ? delegate.isPaused() : false;
	}

	public long getDuration() {
		return delegate != null ? delegate.getDuration() : -1;
	}

	public long getTimeMs() {
		return delegate != null ? delegate.getPosition() : 0;
	}

	/**
	 * -1 unless the engine is an ExoPlayerEngine.
	 */
	public int getBufferedPercentage() {
		return delegate instanceof ExoPlayerEngine ? ((ExoPlayerEngine) delegate).getBufferedPercentage() : -1;
	}

	public int getVideoHeight() {
		return delegate != null ? delegate.getVideoHeight() : 0;
	}

	public String getCodecName() {
		return delegate != null ? delegate.getStatusText() : null;
	}

	public float getVolume() {
		return volume;
	}

	public void volumeUp() {
		adjustVolume(1.0f);
	}

	public void volumeDown() {
		adjustVolume(-1.0f);
	}

	public boolean isMuted() {
		return muted;
	}

	public int getAudioOffset() {
		return delegate != null ? delegate.getOffset() : 0;
	}

	/**
	 * True for any playing IjkPlayer, whatever its decode mode. isHwPlayback below is true only
	 * when that IjkPlayer is playing without hardware decoding.
	 */
	public boolean isHardwareDecoder() {
		return delegate instanceof IjkPlayer && delegate.isPlaying();
	}

	public boolean isHwPlayback() {
		return delegate instanceof IjkPlayer && delegate.isPlaying() && !delegate.isHardwareDecoding();
	}

	public ArrayList<String> getAudioTracks() {
		return delegate != null ? delegate.getTrackNames() : null;
	}

	public ArrayList<String> getTrackInfos() {
		return delegate != null ? delegate.getTrackInfos() : null;
	}

	public int getSelectedAudioTrack() {
		return delegate != null ? delegate.getSelectedAudioTrack() : -1;
	}

	public ArrayList<String> getSubtitleLanguages() {
		return delegate != null ? delegate.getSubtitleLanguages() : null;
	}

	public int getSourceType() {
		return delegate != null ? delegate.getSourceType() : -1;
	}

	public Channel getCurrentChannel() {
		return delegate != null ? delegate.getCurrentChannel() : null;
	}

	public String[] getUrls() {
		return delegate != null ? delegate.getUrls() : null;
	}
}
