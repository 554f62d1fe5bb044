/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It mirrors every status change into
 * SharedPreferences, so static checks such as isLoadingOrExpanding can read it from any context. A
 * load reads a file through Playlist.PlaylistLoader, accepts it only if it is young enough, and
 * then publishes it as the static current playlist and informs AudioService. An expand builds a
 * new playlist from the current one plus four string-array resources, replaces the current
 * playlist and can save the result. Cancel intents are caught in onStartCommand on the main
 * thread, which sets flags that the worker checks while a request runs.
 */
package com.privatia.dev41191;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading/expanding/saving playlists on a background thread
 */
//! WARNING: Do not add a non-default constructor!
public class Audioplayer_1597575932_d8efb34203_PlaylistManager extends IntentService {
	
	/**
	 * Last status given to setStatus. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every service instance and by callers of setCurrentPlaylist and
	 * getCurrentPlaylist. Expand and save act on it, and the loaded and expanded broadcasts
	 * replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader of the latest load or save; each of those makes a new one, so a cancel only reaches
	 * the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expander of the latest expand request. It stays set afterwards, so a later load still
	 * consults its cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Only ever set to true, so it stays set for the life of this service instance; every later
	 * load or expand it handles then reports cancellation.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_LOAD = "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED		= "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED			= "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR					= "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_PARAM_FILENAME and EXTRA_RESULT_FILENAME hold the same string, so a filename extra
	 * reads the same under either name.
	 */
	private static final String EXTRA_PARAM_FILENAME					= "com.privatia.dev41191.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS			= "com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RES_ID				= "com.privatia.dev41191.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID				= "com.privatia.dev41191.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID			= "com.privatia.dev41191.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID			= "com.privatia.dev41191.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING		= "com.privatia.dev41191.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_RESULT_STATUS		= "com.privatia.dev41191.PlaylistManager.extra.STATUS";
	public static final String EXTRA_RESULT_FILENAME	= "com.privatia.dev41191.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_RESULT_PLAYLIST_ID	= "com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Key of the single status entry in the preferences file shared by readStatus and
	 * saveStatusPref.
	 */
	private static final String SHARED_PREF_STATUS	= "STATUS";
	
	
	/**
	 * IntentService needs a public no-argument constructor so the system can create the service;
	 * the string names the worker thread.
	 */
	public Audioplayer_1597575932_d8efb34203_PlaylistManager() {
		super("Audioplayer_1597575932_d8efb34203_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1597575932_d8efb34203_PlaylistManager.class);
		result.putExtra(EXTRA_PARAM_FILENAME, filename);
		result.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Common prefix of the ACTION_ and BROADCAST_ strings above.
	 */
	public static String getActionPrefix() {
		
		return "com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager.";
	}
	
	/**
	 * Works from the persisted status rather than a live instance, so it reports the last status
	 * written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if(status != null) {
			
			result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if(status != null) {
			
			result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if(status != null) {
			
			result = (status == PlaylistStatus.EXPANDING);
		}
		
		return result;
	}
	
	/**
	 * @return	Status of the PlaylistManager by reading from SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name must match the one used in saveStatusPref, or readers and writers see
		// different entries.
		SharedPreferences prefs = context.getSharedPreferences("com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			
			if(prefs.contains(SHARED_PREF_STATUS)) {
				
				String name = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(name);
			}
		}
		
		return status;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// All broadcast methods use this manager, so they can only run after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While the status is SAVING the loader is not cancelled, so a running save is not
		// flagged by destruction.
		if(this.status != PlaylistStatus.SAVING) {
			
			if(this.loader != null) {
				
				if(this.loader.isLoading() || this.loader.isSaving()) {
					
					this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
				}
			}
		}
		
		// A pending or running expansion is always cancelled on destroy, whatever the status.
		if(this.expander != null) {
			
			if(this.expander.isPending() || this.expander.isRunning()) {
				
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Called on the worker thread, one intent at a time; a null intent is ignored.
		if(intent != null) {
			
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// The one-day default applies only when the extra is absent; buildLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_PARAM_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if(filename != null && !"".equals(filename)) {
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Three cancellation sources are checked after the load has already run: the
					// service flag, the loader, and an expander left over from an earlier expand.
					// Any one of them gives CANCELLED_LOADING and an error broadcast that carries
					// the filename.
					if(!this.cancelled) {
						
						if(this.loader == null || !this.loader.isCancelled()) {
							
							if(this.expander == null || !this.expander.isCancelled()) {
								
								// A null playlist means the file was missing, failed or stale; the
								// not-loaded broadcast carries the status loadPlaylist set, such
								// as NOT_FOUND or STALE, so receivers can tell these apart.
								if(playlist != null) {
									
									broadcastPlaylistLoaded(filename, playlist);
								}
								else {
									
									broadcastPlaylistNotLoaded(filename);
								}
							}
							else {
								
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						}
						else {
							
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				 
				setStatus(PlaylistStatus.EXPANDING);
				 
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; without one the request ends with ERROR_EXPANDING and no ids.
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null) {
					
					String playlistId = playlist.id;
					
					// All four array IDs must be supplied. With the default of 0, getStringArray
					// throws Resources.NotFoundException.
					int expandFilesArrayId = intent.getIntExtra(
						EXTRA_PARAM_FILES_RES_ID,
						0);
					int expandTitlesArrayId = intent.getIntExtra(
						EXTRA_PARAM_TITLES_RES_ID,
						0);
					int expandDescriptionsArrayId = intent.getIntExtra(
						EXTRA_PARAM_DESCRIPTIONS_RES_ID,
						0);
					int expandTrackTypesArrayId = intent.getIntExtra(
						EXTRA_PARAM_TRACK_TYPES_RES_ID,
						0);
					String filename = intent.getStringExtra(
						EXTRA_PARAM_FILENAME);
					// Needs both the flag and a filename that is not empty. A null filename passes
					// this test ("".equals(null) is false), and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(
							EXTRA_PARAM_SAVE_AFTER_EXPANDING,
							false);
						
					Playlist expandedPlaylist = null;

					// A cancel that arrived before expanding starts returns early and reports the
					// source playlist id.
					if(this.cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						
						if(playlist != null) {
							
							Resources resources = getResources();
							if(resources != null) {
								
								// Replaces any earlier expander. The source id and title, and
								// below its author, description, image and category, are copied
								// onto it.
								this.expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
										
								if(this.expander != null) {
									
									String[] filenames = resources.getStringArray(expandFilesArrayId);
									String[] titles = resources.getStringArray(expandTitlesArrayId);
									String[] descriptions = resources.getStringArray(expandDescriptionsArrayId);
									String[] types = resources.getStringArray(expandTrackTypesArrayId);

									this.expander.author = playlist.author;
									this.expander.description = playlist.description;
									this.expander.imageUri = playlist.imageUri;
									this.expander.category = playlist.category;

									// A cancel arriving during expand is only detected after build
									// returns, by the check below.
									expandedPlaylist = this.expander.expand(
										filenames,
										titles,
										descriptions,
										types).build();
								}
							}
						}
					}
					
					// Cancellation wins over a result, so a finished expansion is discarded if the
					// expander was cancelled meanwhile.
					if(this.expander != null && this.expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						
						// Order: status EXPANDED, then AudioService is told, then the broadcast
						// installs the new current playlist, then the optional save moves the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null) {
							
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						
						if(saveAfterExpanding == true) {
							
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Saves whatever playlist is current; with none, or with no filename, the result
				// is ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel reaches a
	 * request that is already running instead of waiting behind it. The cancel intent is still
	 * passed to super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				
				this.cancelled = true;
				if(this.loader != null) {
					
					// Only sets a field; the loader must notice cancelReason itself for the load
					// or save to stop.
					this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
				}
				if(this.expander != null) {
					
					this.expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the loader and expander
				// cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null with STALE,
	 * ERROR_LOADING or NOT_FOUND. If the loader was cancelled without failing, the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			
			try {
				
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					
					long ageMillisecs = now - this.loader.timestamp;
					// Example: saved 2 h ago with a 1-day limit gives FRESH. A timestamp in
					// the future gives a negative age and is STALE, unless the limit is 0 or less.
					if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears only of fresh playlists, and does so before any
						// broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(this.loader.hasFailed()) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Wraps the playlist in a new loader that also becomes the cancel target; onDestroy leaves it
	 * alone while the status is SAVING. Only IOException is turned into ERROR_SAVING; other
	 * exceptions propagate.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader != null) {
			
			try {
				
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; onDestroy reads the field, and static callers
	 * read the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatusPref(SHARED_PREF_STATUS, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences("com.privatia.dev41191.Audioplayer_1597575932_d8efb34203.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new status once
				// setStatus returns; this blocking write happens on the worker thread.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		if(playlist != null) {
			
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Installed before sending, so a receiver that calls getCurrentPlaylist gets the
	        // playlist named in the broadcast.
	        setCurrentPlaylist(playlist);
	        
	        broadcastIntent.putExtra(EXTRA_RESULT_FILENAME, filename);
	        broadcastIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlist.id);
	        
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the status name so receivers can see why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_RESULT_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_RESULT_FILENAME, filename);
        
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_RESULT_FILENAME, filename);
        
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if(playlist != null) {
			
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Replaces the current playlist with the expanded one before receivers are told.
	        setCurrentPlaylist(playlist);
	        
	        broadcastIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlist.id);
	        
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Status is always included; filename and playlist id only when known, so receivers must
        // check that those extras are present.
        broadcastIntent.putExtra(EXTRA_RESULT_STATUS, this.status.name());
        
        if(filename != null) {

            broadcastIntent.putExtra(EXTRA_RESULT_FILENAME, filename);
        }
        
        if(playlistId != null) {
        
        	broadcastIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlistId);
        }
        
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
