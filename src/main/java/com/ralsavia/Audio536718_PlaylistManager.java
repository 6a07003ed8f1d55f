/*
 * Loads, expands and saves playlists on an IntentService worker thread, chosen by the action of
 * each incoming intent, and reports every outcome as a local broadcast. Each step also records a
 * PlaylistStatus name in private shared preferences, so other components can ask about progress
 * through the static helpers without the service instance. A load reads a file through a
 * PlaylistFileTask, checks its age and publishes the result as currentPlaylist. An expand builds a
 * new playlist from currentPlaylist and four string-array resources and may save it, while a save
 * writes currentPlaylist to a file. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the shared loader and expander that the worker thread is using.
 */
package com.ralsavia;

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

public class Audio536718_PlaylistManager extends IntentService {


	/**
	 * Set in onCreate; every broadcast helper uses it, so they can only run after onCreate.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * Actions and broadcast names are built from this prefix; the extra keys use their own fixed
	 * strings.
	 */
	private static final String PREFIX = "com.ralsavia.Audio536718.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.ralsavia.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long in onHandleIntent. A missing extra means one day, and zero or less turns off
	 * the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = "com.ralsavia.PlaylistManager.extra.MAX_AGE_MILLISECS";


	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Carries a PlaylistStatus name on error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.ralsavia.PlaylistManager.extra.STATUS";




	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	/**
	 * The four resource ids name string arrays that are read in the expand branch; a missing extra
	 * reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ralsavia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralsavia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsavia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	



	/**
	 * This action is acted on in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PLAYLIST_ID = "com.ralsavia.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * The max age is fixed at 0L, so loads started through this intent never reject a file as
	 * stale.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio536718_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}


	/**
	 * Returns the parsed playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; a
	 * cancelled load returns null without changing the status. The new task is stored in the
	 * loader field so that onStartCommand and onDestroy can cancel it while load blocks.
	 */
	private Playlist loadPlaylist(String fileName, long fileMaxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistFileTask();


		if (loader != null) {

			try {

				// Load the file.
				long requestTime = System.currentTimeMillis();
				// The time is taken before the load, so the age is measured against the request
				// and not against the end of a slow read.
				loader.load(this, fileName);


				// Bail out if the loader was cancelled or encountered an error.
				boolean isCancelled = loader.isCancelled();
				// A failed load sets ERROR_LOADING, which the caller reports as NOT_LOADED. A
				// cancelled one is reported by the caller as CANCELLED_LOADING.
				boolean isError = loader.isFailed();
				if (isCancelled || isError) {
					if (isError) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}


				// Bail out if the file is older than the max acceptable age.
				long fileAgeMillis = requestTime - loader.lastModified; 
				// Example: requestTime 10,000, lastModified 4,000 and a limit of 5,000 give an age
				// of 6,000, which is STALE. A negative age, from a file dated after the request,
				// is also rejected when the limit is positive.
				if (fileMaxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > fileMaxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}


				// File successfully loaded and parsed. Take its playlist.
				playlist = loader.getPlaylist(this);


				// Successfully loaded and parsed.
				setStatus(PlaylistStatus.FRESH);



				// Back-reference the global AudioService. 
				AudioService.onPlaylistLoaded(playlist);


			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}

		
		return playlist;
	}


	/**
	 * Reads the same preferences file and "STATUS" key that writeStatus uses. An absent key gives
	 * UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// Default.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;



		// Attempt to read the status of the playlist manager.

		SharedPreferences appSharedPrefs = contextWrapper.getSharedPreferences("com.ralsavia.Audio536718.PlaylistManager", Context.MODE_PRIVATE);

		if (appSharedPrefs != null
				&& appSharedPrefs.contains("STATUS")) {

			String statusName =
					appSharedPrefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}


	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;


	/**
	 * Static, so it outlives the service instance. It is the source for expand and save and is
	 * replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}



	public Audio536718_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio536718_PlaylistManager"); // Name the thread associated with this service.
	}


	/**
	 * A null playlist, a null name or an empty name fails at once with ERROR_SAVING. Otherwise the
	 * save task replaces loader, and the SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFileTask(playlist);
		
		try {
			
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(fileName);
		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
		}
	}


	/**
	 * broadcastError reads the status field, so callers set the status before they broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Store the new status and write it to persistent storage.
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intentBroadcast = new Intent();	
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, fileName);					

		// Wake up any activities that care.
		broadcastManager.sendBroadcast(intentBroadcast);
	}


	/**
	 * Does nothing when the preferences or the editor are null, so the in-memory status can then
	 * differ from the stored one.
	 */
	private void writeStatus(String settingName, PlaylistStatus status) {

		SharedPreferences appSharedPrefs = getSharedPreferences("com.ralsavia.Audio536718.PlaylistManager", Context.MODE_PRIVATE);
		if (appSharedPrefs == null) {
			return;
		}

		// Obtain an editor to store the setting.
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		if (prefsEditor == null) {
			return;
		}

		// Store the setting.
		prefsEditor.putString(settingName, status.name());
		// commit() writes synchronously, so the status is stored before any broadcast that follows.
		prefsEditor.commit();
	}

	
	/**
	 * Only non-null identifiers are added, so receivers must handle a missing filename or playlist
	 * id.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intentBroadcast = new Intent();	
		intentBroadcast.setAction(Audio536718_PlaylistManager.BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(Audio536718_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intentBroadcast.putExtra(Audio536718_PlaylistManager.EXTRA_FILENAME, fileName);					
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(Audio536718_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		// Wake up any activities that care.
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These checks read the stored status, so they reflect the latest setStatus call even from
	 * another component.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio536718_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio536718_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio536718_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}



	@Override
	public void onCreate() {
		
		super.onCreate();

		// Obtain the global BroadcastManager object.
		broadcastManager = LocalBroadcastManager.getInstance(this);		

	}


	/**
	 * A loader is not cancelled while the status is SAVING, so a save in progress can finish.
	 * Otherwise a running or pending loader or expander is marked cancelled.
	 */
	@Override
	public void onDestroy() {

		// If any loader and/or expander tasks are active,
		// attempt to cancel them.
		
		if (status != PlaylistStatus.SAVING
				  && loader != null) {

			if (loader.isRunning() || loader.isPending()) {		
				loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
			}
		}


		if (expander != null) {

			if (expander.isRunning() || expander.isPending()) {		
				expander.cancel();
			}
		}


		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent has no action to dispatch.
		if (intent==null) return;

		String action = intent.getAction();


		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent.
			long fileMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);


			// A null name and an empty name both give ERROR_LOADING and an error broadcast.
			if (fileName == null) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(fileName, null);
				return;
			}


			if ("".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(fileName, null);
				return;
			}


			Playlist playlist = loadPlaylist(fileName, fileMaxAgeMillis);



			// If there is no error and no cancellation is pending, broadcast the fact.

			boolean isCancelled = cancelled || 
					(loader != null && loader.isCancelled()
							|| (expander != null && expander.isCancelled()));
			if (isCancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(fileName, null);

			} else if (playlist != null) {

				if (playlist != null) {

					// Create the intent to broadcast the fact we've loaded a playlist.
					Intent intentBroadcast = new Intent();	
					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is replaced only on this success path.
					currentPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_FILENAME, fileName);					
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

					// Wake up any activities that care.
					broadcastManager.sendBroadcast(intentBroadcast);
				}

			} else {
				Intent intentBroadcast = new Intent();	
				intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
				// ERROR_LOADING.
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, fileName);					

				// Wake up any activities that care.
				broadcastManager.sendBroadcast(intentBroadcast);
			}


		} else if (ACTION_EXPAND.equals(action)) {


			setStatus(PlaylistStatus.EXPANDING);


			// The id is captured before expanding, so error broadcasts can still name the source
			// playlist.
			String playlistId = null;
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.playlistId; // Save in case expansion fails.
			}

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeNamesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String saveExpandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name or a false flag skips the save. A null name passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveExpandedPlaylist = !"".equals(saveExpandedPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


			Playlist playlist = null;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistId);
				
				return;
			} else if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);
				
				return;
			} else {

		        Resources resources = getResources();
		        if (resources != null) {


		    		expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, 
		    				sourcePlaylist.title);

		    		if (expander != null) {

		    			String[] files = resources.getStringArray(filesResId);
		    			String[] titles = resources.getStringArray(titlesResId);
		    			String[] descriptions = resources.getStringArray(descriptionsResId);
		    			String[] trackTypeNames = resources.getStringArray(trackTypeNamesResId);

		    			// Transfer the optional settings from
		    			// the read-only playlist to the expander.
		    			expander.startDate = sourcePlaylist.startDate;
		    			expander.timeFormat = sourcePlaylist.timeFormat;
		    			expander.dateFormat = sourcePlaylist.dateFormat;
		    			expander.timeZone = sourcePlaylist.timeZone;
		    			playlist = expander.expand(files, titles, descriptions, trackTypeNames).toPlaylist();
		    			


		    		} else {
		    			playlist = null;
		    		}
				} else {
	    			playlist = null;
		        }

			}




			// If there is no error and no cancellation is pending, broadcast the fact.

			boolean isCancelled = expander != null && expander.isCancelled();
			if (isCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);

			} else if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// Back-reference the global AudioService. 
				AudioService.onPlaylistExpanded(sourcePlaylist);


				if (playlist != null) {

					// Create the intent to broadcast the fact we've expanded a playlist.
					Intent intentBroadcast = new Intent();	
					intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replacing currentPlaylist makes a later SAVE action write the expanded
					// playlist.
					currentPlaylist = playlist; //  Updated w/o the use of AudioService
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

					// Wake up any activities that care.
					broadcastManager.sendBroadcast(intentBroadcast);
				}


				// The save runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(playlist, saveExpandedPlaylistFileName);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistId);
			}

			

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist sets SAVING again and checks the playlist and name itself.
			savePlaylist(currentPlaylist, fileName);



		} else if (ACTION_CANCEL.equals(action)) {

			// Cancellation is handled in onStartCommand.

		}
	}


	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker thread is still busy. super then queues the cancel intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		if (intent != null) {

			String action = intent.getAction();


			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (loader != null) {		
					loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
				}

				if (expander != null) {		
					expander.cancel();
				}


				// Try once more to quickly clean up.
				stopSelf();
			}
		}


		return super.onStartCommand(intent, flags, startId);
	}
}
