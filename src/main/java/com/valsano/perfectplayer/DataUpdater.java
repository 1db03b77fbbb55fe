/*
 * Runs a background thread that downloads and parses playlists, EPG and logos, then hands the
 * results to the on-screen view by posting calls to the main looper. Other threads request work by
 * setting flags under this object's monitor through scheduleUpdate, requestReload, requestLogos,
 * requestChannelEpg and resetFlags. Each loop pass copies and clears those flags in one
 * synchronized block, works without the lock, and then posts the results. The static database is
 * opened at the start of run and closed and nulled on stop, and scheduleUpdate reads it, so it
 * needs run to have opened it first. When a server is configured and its playlist file exists,
 * that single playlist and EPG replace the user's playlists and sources for the pass.
 */
package com.valsano.perfectplayer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.db.EpgDatabase;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.PlaylistDownloader;
import com.valsano.perfectplayer.custom.PlaylistInfo;
import com.valsano.perfectplayer.custom.PlaylistLoader;
import com.valsano.perfectplayer.epg.EpgDownloader;
import com.valsano.perfectplayer.epg.EpgLoader;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.JtvEpgReader;
import com.valsano.perfectplayer.epg.XmltvReader;
import com.valsano.perfectplayer.logos.CustomLogoStore;
import com.valsano.perfectplayer.logos.LogoManager;
import com.valsano.perfectplayer.marquee.SeekBarView;
import com.valsano.perfectplayer.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DataUpdater extends Thread
{
	/**
	 * Posted calls reach the view on the main thread; the constructor and onSettingsClosed call it
	 * directly on the caller's thread.
	 */
	private OsdView view = null;

	/**
	 * Rebuilt from preferences by each non-deferred scheduleUpdate; defaultPlaylist and defaultEpg
	 * are created only when a server is configured.
	 */
	private ArrayList<PlaylistInfo> playlists = null;
	private PlaylistInfo defaultPlaylist = null;
	private ArrayList<EpgSource> epgSources = null;
	private EpgSource defaultEpg = null;

	/**
	 * Request flags, written under the monitor by callers and copied then cleared by run at the
	 * start of each pass.
	 */
	private boolean playlistsDirty = true;
	private boolean epgDirty = true;
	private boolean skipEpgCompare = false;
	private boolean channelsDirty = true;
	private boolean firstRun = true;
	private boolean showProgress = false;
	private boolean notifyChannels = true;

	/**
	 * pendingChannels asks for a logo refresh and pendingChannel for a single channel's EPG;
	 * pendingFlags is a bitmask where 1 asks for a rerun, 2 for notify and 4 for skipping the EPG
	 * compare.
	 */
	private ArrayList<Channel> pendingChannels = null;
	private Channel pendingChannel = null;
	private int pendingFlags = 0;

	/**
	 * Starts true so hasPendingWork reports busy until the first pass has finished.
	 */
	private boolean hasWork = true;
	/**
	 * lastCheckTime marks the last full download pass; lastAttemptTime limits idle checks to one
	 * per minute.
	 */
	private long lastCheckTime = 0;
	private long lastAttemptTime = 0;

	/**
	 * The list from the latest channel load, reused by the EPG step and by applyLogoFiles.
	 */
	private ArrayList<Channel> loadedChannels = null;
	private boolean stopRequested = false;
	private boolean deleteDbRequested = false;

	public static EpgDatabase database = null;

	public DataUpdater(OsdView view)
	{
		super();

		this.view = view;
		// The splash is raised here, on the constructing thread, before the worker starts; each
		// pass with work later calls postProgress(0, false).
		view.setSplashStart(true);
	}

	@Override
	public void run()
	{
		// Opened on the worker thread before anything else reads the database.
		database = new EpgDatabase(MainActivity.appContext);
		database.open();
		database.migrateLegacyPreferences();

		PlaylistDownloader playlistDownloader = new PlaylistDownloader(this);
		PlaylistLoader playlistLoader = new PlaylistLoader();
		EpgDownloader epgDownloader = new EpgDownloader(this);
		EpgLoader epgLoader = new EpgLoader(this);
		XmltvReader xmltvReader = new XmltvReader(this);
		LogoManager logoManager = new LogoManager(this);
		IptvDataClient iptvData = new IptvDataClient(this);

		Utils.waitForNetwork(MainActivity.appContext, 30);
		postLoadAd();
		if(SeekBarView.isActive())
			postRestoreSeekBar();

		// Comparing today's date with the stored day makes this block run at most once per day;
		// the day is saved only after the request and the update check.
		String day = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis());
		if(day != null && !day.equals(MainActivity.preferences.getString("pref_key_last_startup_day", null)))
		{
			String androidId = Settings.Secure.getString(MainActivity.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			Utils.downloadFile(null, "http://stats.example/startup.php?device_id=" + androidId + "&provider=null", 4000, 4000);

			UpdateChecker.check();

			SharedPreferences.Editor editor = MainActivity.preferences.edit();
			editor.putString("pref_key_last_startup_day", day);
			editor.apply();
		}

		// force is needed because hasWork starts true, so hasPendingWork would otherwise turn this
		// first request into a deferred pendingFlags entry.
		scheduleUpdate(false, true, false, true);

		while(true)
		{
			boolean needPlaylists = false;
			boolean needEpg = false;
			boolean needSkipEpgCompare = false;
			boolean needChannels = false;
			boolean needShowProgress = false;
			boolean needNotifyChannels = false;
			ArrayList<Channel> needRefreshLogos = null;
			Channel needPendingChannel = null;
			// Reset every pass; this pass may set it to 1, and a deferred scheduleUpdate may set
			// it before the pass ends.
			pendingFlags = 0;

			synchronized(this)
			{
				// The stop is only seen here, so a pass already running finishes before the
				// database is closed and the stopped notice is posted.
				if(stopRequested)
				{
					database.close();
					database = null;

					if(deleteDbRequested)
						MainActivity.appContext.deleteDatabase("epg.db");

					if(logoManager != null)
						logoManager.cancelDownloads();

					postStopped();
					Log.i("DataUpdater", "Thread disposed");
					return;
				}
				needPlaylists = playlistsDirty;
				needEpg = epgDirty;
				needSkipEpgCompare = skipEpgCompare;
				needChannels = channelsDirty;
				needShowProgress = showProgress;
				needNotifyChannels = notifyChannels;
				needRefreshLogos = pendingChannels;
				needPendingChannel = pendingChannel;
				// Set inside the lock so hasPendingWork reports busy for the whole pass.
				hasWork = needPlaylists || needEpg || needChannels || (needRefreshLogos != null && needRefreshLogos.size() > 0) || needPendingChannel != null;
				// Cleared as they are taken
				playlistsDirty = false;
				epgDirty = false;
				skipEpgCompare = false;
				channelsDirty = false;
				showProgress = false;
				notifyChannels = false;
				pendingChannels = null;
				pendingChannel = null;
			}

			// A requested download restarts the six-hour timer.
			if(needPlaylists || needEpg)
			{
				lastCheckTime = System.currentTimeMillis();
				lastAttemptTime = System.currentTimeMillis();
			}
			else if(!hasWork)
			{
				// When idle, checks at most every 60000 ms; if nothing has been fetched yet or
				// more than 21600000 ms (6 hours) have passed, a reload is posted, and the main
				// thread applies it only if the menu is hidden. continue skips the rest of this
				// pass, even when there is no network.
				if(System.currentTimeMillis() - lastAttemptTime > 60000)
				{
					lastAttemptTime = System.currentTimeMillis();
					if(lastCheckTime == 0 || System.currentTimeMillis() - lastCheckTime > 21600000)
					{
						if(Utils.isNetworkConnected(MainActivity.appContext))
							postReloadIfIdle(false);
						continue;
					}
				}
			}

			boolean anyLoaded = false;
			boolean playlistDownloaded = false;
			int channelsCount = 0;
			int vodCount = 0;
			boolean epgLoaded = false;
			boolean epgDownloaded = false;
			int programsCount = -1;

			// Icon 6, shown for 5000 ms.
			if(needShowProgress)
				postMessage(MainActivity.appContext.getString(R.string.text_update),
						MainActivity.appContext.getString(R.string.text_playlist_update_started),
						6,
						5000);

			// Called on every pass, idle or not, with the download request and the server file
			// names, or nulls when no server defaults exist.
			iptvData.refreshData(needPlaylists,
					defaultPlaylist != null ? defaultPlaylist.getFileName(true) : null,
					defaultEpg != null ? defaultEpg.getXmlFileName() : null);
			// When the server is configured and its playlist has been fetched (now or before), the
			// server copy replaces the user playlist list for this pass.
			boolean serverSource = IptvDataClient.isServerConfigured() && defaultPlaylist != null
					&& MainActivity.appContext.getFileStreamPath(defaultPlaylist.getFileName(true)).exists();

			// With the server as source, the download result comes from the server client and the
			// per-playlist download loop is skipped.
			playlistDownloaded = serverSource ? iptvData.getPlaylistsDownloaded() : false;
			needPlaylists = serverSource ? false : needPlaylists;

			if(needPlaylists)
			{
				// Each playlist's isLoaded is cleared first and set only when it has a URL and its
				// download succeeds.
				for(PlaylistInfo playlist : playlists)
				{
					playlist.isLoaded = false;
					if(playlist.sourceUrl != null && playlistDownloader.download(playlist))
						playlistDownloaded = playlist.isLoaded = true;
				}
			}

			// Read only on passes with work; when any of the three modes is on, program loading is
			// skipped in favour of the assignment paths below.
			boolean needAssignEpgs = hasWork ? MainActivity.preferences.getBoolean("pref_key_epgs_assign_mode", false) : false;
			boolean needAssignLogos = hasWork ? MainActivity.preferences.getBoolean("pref_key_logos_assign_mode", false) : false;
			boolean needGroupsManagement = hasWork ? MainActivity.preferences.getBoolean("pref_key_groups_management_mode", false) : false;
			boolean needAssignEpgsLogos = needAssignEpgs || needAssignLogos || needGroupsManagement;

			// Builds a fresh loadedChannels, so the list posted earlier to the view is not
			// refilled.
			if(needChannels)
			{
				loadedChannels = new ArrayList<Channel>();
				ArrayList<Channel> vodChannels = null;
				boolean xspfLoaded = false;
				// Cleared so getEpgUrl reports only a URL found by this pass's loads.
				playlistLoader.clearEpgUrl();

				// A load result of 0 is taken as success.
				if(serverSource)
					anyLoaded = playlistLoader.load(defaultPlaylist, loadedChannels, true, needGroupsManagement) == 0;
				else
				{
					for(PlaylistInfo playlist : playlists)
					{
						// VOD playlists go into a separate list, created lazily, so
						// vodChannels stays null when none is marked VOD.
						if(playlist.isVod && vodChannels == null)
							vodChannels = new ArrayList<Channel>();
						boolean needReindex = !playlist.isVod && needGroupsManagement;
						if(playlistLoader.load(playlist, playlist.isVod ? vodChannels : loadedChannels, false, needReindex) == 0)
						{
							anyLoaded = true;
							// Format 2 is XSPF, as set by parsePlaylist; an XSPF playlist makes
							// updateLogos run even when logo downloads are off.
							if(playlist.format == 2 && !playlist.isVod)
								xspfLoaded = true;
						}
					}
				}

				if(anyLoaded)
				{
					channelsCount = loadedChannels.size();
					vodCount = vodChannels != null ? vodChannels.size() : 0;
					Log.i("PlaylistLoader", "Loaded " + channelsCount + (vodCount > 0 ? "/" + vodCount : "") + " channels");

					if(!serverSource)
					{
						String playlistEpgUrl = playlistLoader.getEpgUrl();
						// A playlist's EPG URL is stored only when the database has no sources of
						// type 2; for example a URL ending in ".ZIP" gets format 2 (imported as
						// JTV below) and any other gets 1. pendingFlags 1 makes a rescheduled pass
						// pick the new source up.
						if(!TextUtils.isEmpty(playlistEpgUrl) && database.loadSources(2).size() == 0)
						{
							EpgSource playlistSource = new EpgSource();
							playlistSource.number = 1;
							playlistSource.key = "1";
							playlistSource.url = playlistEpgUrl;
							playlistSource.format = playlistEpgUrl.toLowerCase().endsWith(".zip") ? 2 : 1;
							database.insertSource(playlistSource);
							if(pendingFlags == 0)
								pendingFlags = 1;
						}
					}

					if(channelsCount > 0)
					{
						// Server logos are fetched only when the server playlist was fetched.
						if(iptvData.getPlaylistFetched())
							iptvData.fetchLogos(loadedChannels);

						boolean downloadLogos = MainActivity.preferences.getBoolean("pref_key_download_supposed_logos", true);
						// Local logo names are settled before updateLogos sees the list.
						applyLogoFiles(downloadLogos, needAssignLogos);
						if(xspfLoaded || downloadLogos)
							logoManager.updateLogos(loadedChannels, downloadLogos, needAssignLogos);

						if(!needAssignEpgsLogos)
						{
							// Fills programs into loadedChannels from stored EPG data, before the
							// list is posted below.
							programsCount = epgLoader.loadPrograms(loadedChannels, serverSource, false);
							epgLoaded = programsCount > 0;
						}
					}
				}

				// In EPG assignment mode the channels are posted later, once channel IDs are
				// loaded.
				if(!needAssignEpgs)
					postChannels(loadedChannels, needNotifyChannels, needAssignEpgsLogos);

				// Posted even when null, that is when no playlist is marked VOD.
				postVodChannels(vodChannels);
			}

			if(firstRun)
			{
				firstRun = false;
				// Posted after postChannels, and the main looper runs posts in order, so the view
				// already has this pass's channels when it starts the last one.
				postPlayLastChannel();
			}

			if(needEpg)
			{
				if(serverSource)
				{
					// On the server path EPG is imported only when the server reported a fetch.
					if(iptvData.getEpgFetched())
					{
						xmltvReader.importXmltvEpg(defaultEpg);
						epgDownloaded = true;
					}
				}
				else
				{
					for(EpgSource source : epgSources)
					{
						if(source.url != null)
						{
							// needSkipEpgCompare is handed to the downloader; format 2 sources go
							// to the JTV importer and all others to the XMLTV reader.
							if(epgDownloader.tryDownload(source, needSkipEpgCompare))
							{
								epgDownloaded = true;
								if(source.format == 2)
									JtvEpgReader.importJtvEpg(source, this);
								else
									xmltvReader.importXmltvEpg(source);
							}
						}
					}
				}

				if(epgDownloaded && !needAssignEpgsLogos)
				{
					// New Channel objects are built from loadedChannels rather than filling the
					// list already posted to the view; they are posted only if any programs were
					// found.
					ArrayList<Channel> channels = new ArrayList<Channel>();
					for(Channel channel : loadedChannels)
						channels.add(new Channel(channel));
					programsCount = epgLoader.loadPrograms(channels, serverSource, false);
					epgLoaded = programsCount > 0;
					if(programsCount > 0)
						postChannels(channels, false, false);
				}
			}

			if(needChannels && needAssignEpgs)
			{
				// Assignment mode loads channel IDs instead of programs; the count still feeds the
				// result message.
				programsCount = epgLoader.loadChannelIds(loadedChannels, serverSource);
				epgLoaded = programsCount > 0;
				postChannels(loadedChannels, false, true);
			}

			if(needRefreshLogos != null && needRefreshLogos.size() > 0)
			{
				// A logo refresh runs only when logo downloads are enabled.
				if(MainActivity.preferences.getBoolean("pref_key_download_supposed_logos", true))
					logoManager.refreshLogos(needRefreshLogos, needAssignLogos);
			}

			if(needPendingChannel != null)
			{
				// The EPG is loaded into a new Channel built from the requested one; it is posted
				// only when the first program has already started.
				ArrayList<Channel> oneChannel = new ArrayList<Channel>(1);
				oneChannel.add(new Channel(needPendingChannel));
				epgLoader.loadPrograms(oneChannel, serverSource, true);
				Channel channel = oneChannel.get(0);
				if(channel.epg != null && channel.epg.programs != null && channel.epg.programs.size() > 0)
				{
					if(channel.epg.programs.get(0).startTime < System.currentTimeMillis())
						postChannelEpg(channel);
				}
			}

			if(needShowProgress)
			{
				String result = null;
				// For example, a downloaded playlist with 120 channels and 30 VOD entries plus
				// 5000 EPG programs gives "<playlist downloaded> (120/30), <EPG downloaded>
				// (5000)", shown for 10000 ms; an empty result shows the nothing-updated text for
				// 5000 ms.
				if(playlistDownloaded)
					result = MainActivity.appContext.getString(R.string.text_playlist_downloaded) + (anyLoaded ? " (" + channelsCount + (vodCount > 0 ? "/" + vodCount : "") + ")" : "");
				else if(anyLoaded)
					result = MainActivity.appContext.getString(R.string.text_playlist_loaded) + " (" + channelsCount + (vodCount > 0 ? "/" + vodCount : "") + ")";

				if(result == null)
					result = "";
				if(epgDownloaded)
					result += (result.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_downloaded) + (epgLoaded ? " (" + programsCount + ")" : "");
				else if(epgLoaded)
					result += (result.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_loaded) + " (" + programsCount + ")";
				// result cannot be null here, so only its length decides which message is shown.
				if(result != null && result.length() > 0)
					postMessage(MainActivity.appContext.getString(R.string.text_update),
							result,
							6,
							10000);
				else
					postMessage(MainActivity.appContext.getString(R.string.text_update),
							MainActivity.appContext.getString(R.string.text_nothing_updated),
							6,
							5000);
			}

			if(hasWork)
				postProgress(0, false);

			synchronized(this)
			{
				// Cleared under the lock so callers of hasPendingWork see the pass as done.
				hasWork = false;
			}

			// A deferred request is replayed on the main thread without force, always with
			// progress shown, taking notify from bit 2 and skipEpgCompare from bit 4; if work is
			// pending again it is deferred again.
			if(pendingFlags > 0)
			{
				// Copied now: the next loop resets the field before the main looper runs this.
				final int flags = pendingFlags;
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						scheduleUpdate(true,
								(flags & 2) != 0,
								(flags & 4) != 0,
								false);
					}
				});
			}

			try
			{
				// Passes are 500 ms apart; an interrupt is only logged and the loop goes on.
				sleep(500);
			} catch(InterruptedException ex)
			{
				Log.e("DataUpdater", ex.getMessage());
			}
		}
	}

	/**
	 * Parses "url;format;caption;vod"; a missing field keeps its default. For example "u;;n"
	 * yields format 1, since an empty format is not XSPF.
	 */
	private PlaylistInfo parsePlaylist(int index, String value)
	{
		PlaylistInfo info = new PlaylistInfo();
		info.position = index;
		// The file base name follows the preference index, so playlist 3 uses "playlist3".
		info.fileBaseName = "playlist" + index;
		info.charsetName = "UTF8";

		String playlistUrl = null;
		String playlistFormat = MainActivity.instance.getString(R.string.playlist_format_value_m3u);
		String playlistCaption = null;

		if(value != null)
		{
			// The -1 limit keeps trailing empty fields, so "u;m3u;" gives three parts with an
			// empty caption.
			String[] parts = value.split(";", -1);
			playlistUrl = parts.length > 0 ? parts[0] : null;
			playlistFormat = parts.length > 1 ? parts[1] : playlistFormat;
			playlistCaption = parts.length > 2 ? parts[2] : playlistCaption;
			if(parts.length > 3)
				info.isVod = "1".equals(parts[3]);
		}

		info.format = MainActivity.instance.getString(R.string.playlist_format_value_xspf).equals(playlistFormat) ? 2 : 1;
		// An empty URL leaves sourceUrl unset, so the download loop skips that playlist.
		if(!TextUtils.isEmpty(playlistUrl))
			info.sourceUrl = playlistUrl;
		if(!TextUtils.isEmpty(playlistCaption))
			info.name = playlistCaption;

		return info;
	}

	/**
	 * The list and flags are captured and handed to the view on the main thread.
	 */
	private void postChannels(final ArrayList<Channel> channels, final boolean notify, final boolean keepProgress)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.setChannels(channels, notify, keepProgress);
			}
		});
	}

	private void postVodChannels(final ArrayList<Channel> channels)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.setChannelsVOD(channels);
			}
		});
	}

	/**
	 * Settles each loaded channel's logo name. A channel with a logo whose file exists in the
	 * logos directory, or that has a logo URL, keeps it unless a remote logo is expected, in which
	 * case the name is cleared (saved as originalLogo in assign mode). Without a file or URL, the
	 * name is cleared only when downloads are on and no local custom name exists. Finally a local
	 * custom name replaces the logo when no remote one is expected.
	 */
	private void applyLogoFiles(boolean downloadSupposed, boolean assignLogos)
	{
		if(loadedChannels == null)
			return;
		
		String path = Utils.getLogosDir();
		if(path == null)
			return;
		
		for(Channel channel : loadedChannels)
		{
			// For a channel whose logo is null, hasRemoteLogo stays false, so any local custom
			// name is applied.
			String logoFileName = CustomLogoStore.getLocalLogoName(channel.name);
			boolean hasArchivedLogo = false;
			boolean hasRemoteLogo = false;
			if(channel.logo != null)
			{
				hasArchivedLogo = new File(path, channel.logo).isFile();
				hasRemoteLogo = downloadSupposed && !TextUtils.isEmpty(CustomLogoStore.getRemoteLogoName(channel.name));
				if(hasArchivedLogo || channel.logoUrl != null)
				{
					channel.logoAssigned = assignLogos;
					if(hasRemoteLogo)
					{
						if(assignLogos)
							channel.originalLogo = channel.logo;
						channel.logo = null;
					}
				}
				else if(!downloadSupposed || !TextUtils.isEmpty(logoFileName))
				{
					// Keep custom-only assignment.
				}
				else
				{
					channel.logo = null;
				}
			}

			if(!hasRemoteLogo && !TextUtils.isEmpty(logoFileName))
			{
				if(assignLogos && channel.logoAssigned)
					channel.originalLogo = channel.logo;
				channel.logo = logoFileName;
			}
		}
	}

	private void postRestoreSeekBar()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.restoreSeekBar();
			}
		});
	}

	/**
	 * Posted rather than called, so the worker thread never touches the view directly.
	 */
	public void postProgress(final int progress, final boolean visible)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.setSplashProgress(progress, visible);
			}
		});
	}

	public void postChannelEpg(final Channel channel)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.updateChannelEpg(channel);
			}
		});
	}

	public void postMessage(final String caption, final String message, final int icon, final int timeout)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.showToast(caption, message, icon, timeout);
			}
		});
	}

	/**
	 * Clears every other request, so a queued reload is dropped in favour of the logo refresh; a
	 * null list changes nothing.
	 */
	public synchronized void requestLogos(final ArrayList<Channel> channels)
	{
		if(channels != null)
		{
			playlistsDirty = false;
			epgDirty = false;
			skipEpgCompare = false;
			channelsDirty = false;
			showProgress = false;
			pendingChannels = channels;
			pendingChannel = null;
		}
	}

	/**
	 * Only sets flags; run acts on them at the start of its next pass.
	 */
	public void requestStop(boolean deleteDb)
	{
		synchronized(this)
		{
			stopRequested = true;
			deleteDbRequested = deleteDb;
		}
	}

	/**
	 * Calls the view directly on the caller's thread.
	 */
	public void onSettingsClosed(boolean remoteChanged, boolean clockChanged)
	{
		view.onSettingsClosed(remoteChanged, clockChanged);
	}

	/**
	 * Rebuilds playlists and EPG sources from preferences and the database and marks everything
	 * dirty. When work is pending and force is false, only pendingFlags is set, and run replays
	 * the request when its pass ends.
	 */
	public synchronized void scheduleUpdate(boolean showProgress, final boolean notify, final boolean skipEpgCompare, boolean force)
	{
		if(!force && hasPendingWork())
		{
			// Remembered request, rescheduled once the current pass is done
			pendingFlags = (skipEpgCompare ? 4 : 0) | (notify ? 2 : 0) | 1;
			return;
		}

		if(IptvDataClient.isServerConfigured())
		{
			// Server defaults are created once and reused by later calls.
			if(defaultPlaylist == null)
			{
				defaultPlaylist = new PlaylistInfo();
				defaultPlaylist.fileBaseName = "playlist0";
				defaultPlaylist.charsetName = "UTF8";
			}

			if(defaultEpg == null)
			{
				// Reuses a stored type-4 source if there is one; otherwise inserts a new one and
				// keeps the id the insert returns.
				ArrayList<EpgSource> sources = database.loadSources(4);
				if(sources.size() > 0)
					defaultEpg = sources.get(0);
				else
				{
					defaultEpg = new EpgSource();
					defaultEpg.key = "0";
					defaultEpg.number = -1;
					defaultEpg.type = 2;
					defaultEpg.id = database.insertSource(defaultEpg);
				}
				defaultEpg.fileBaseName = "epg0";
			}
		}

		int index = 1;
		ArrayList<PlaylistInfo> newPlaylists = new ArrayList<PlaylistInfo>();
		// Reads pref_key_playlist_1, _2 and so on up to the first empty value, so with 1 and 3 set
		// and 2 empty only playlist 1 is loaded.
		while(true)
		{
			String value = MainActivity.preferences.getString("pref_key_playlist_" + index, null);
			if(TextUtils.isEmpty(value))
				break;
			newPlaylists.add(parsePlaylist(index, value));
			index++;
		}
		playlists = newPlaylists;
		this.skipEpgCompare = skipEpgCompare;

		ArrayList<EpgSource> newSources = database.loadSources(2);
		for(EpgSource source : newSources)
		{
			// A numbered source is marked changed when it is new or its URL or format differs; no
			// comparison is made on the first call, when epgSources is null, or when
			// skipEpgCompare is set.
			if(source.number > 0)
			{
				source.fileBaseName = "epg" + source.number;
				if(epgSources != null && !skipEpgCompare)
				{
					boolean found = false;
					for(EpgSource oldSource : epgSources)
					{
						if(source.id != oldSource.id)
							continue;
						found = true;
						if(source.url == null && oldSource.url != null
								|| source.url != null && !source.url.equals(oldSource.url)
								|| source.format != oldSource.format)
							source.changed = true;
						break;
					}
					if(!found)
						source.changed = true;
				}
			}
			else
				source.fileBaseName = "epg" + (source.key != null ? source.key.toLowerCase() : "p0");
		}

		epgSources = newSources;
		playlistsDirty = true;
		epgDirty = true;
		channelsDirty = true;
		this.showProgress = showProgress;
		notifyChannels = notify;
		pendingChannels = null;
		pendingChannel = null;
	}

	/**
	 * True while a pass runs or while any request flag is still waiting.
	 */
	public synchronized boolean hasPendingWork()
	{
		return hasWork || playlistsDirty || epgDirty || channelsDirty
				|| (pendingChannels != null && pendingChannels.size() > 0)
				|| pendingChannel != null;
	}

	public void postLoadAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(MainActivity.instance != null)
					MainActivity.instance.loadAd();
			}
		});
	}

	/**
	 * Loads EPG for a single channel; like requestLogos, it cancels any queued reload flags.
	 */
	public synchronized void requestChannelEpg(Channel channel)
	{
		if(channel != null)
		{
			playlistsDirty = false;
			epgDirty = false;
			skipEpgCompare = false;
			channelsDirty = false;
			showProgress = false;
			pendingChannels = null;
			pendingChannel = channel;
		}
	}

	/**
	 * The menu check runs on the main thread, so a reload is requested only when the menu is
	 * hidden at that moment.
	 */
	public void postReloadIfIdle(final boolean skipEpgCompare)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(!view.isMenuVisible())
					requestReload(skipEpgCompare);
			}
		});
	}

	public void postPlayLastChannel()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.playLastChannelAtStartup();
			}
		});
	}

	/**
	 * Unlike scheduleUpdate, it keeps the existing playlists and sources, marks everything dirty
	 * with progress shown, and drops logo and single-channel requests.
	 */
	public void requestReload(boolean skipEpgCompare)
	{
		synchronized(this)
		{
			playlistsDirty = true;
			epgDirty = true;
			this.skipEpgCompare = skipEpgCompare;
			channelsDirty = true;
			showProgress = true;
			pendingChannels = null;
			pendingChannel = null;
		}
	}

	public void postLogosChanged()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				view.resetChannelList();
			}
		});
	}

	public void postStopped()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run() { view.onUpdaterStopped(); }
		});
	}

	/**
	 * Leaves only channelsDirty set, so the next pass reloads channels from files already on disk
	 * without downloading.
	 */
	public void resetFlags()
	{
		synchronized(this)
		{
			playlistsDirty = false;
			epgDirty = false;
			skipEpgCompare = false;
			channelsDirty = true;
			showProgress = false;
			pendingChannels = null;
			pendingChannel = null;
		}
	}
}
