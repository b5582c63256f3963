package com.Ixsaza.newalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio604334 extends AndromoActivity implements View.OnClickListener, AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener {
	// Dialog Identifiers
	static final int SHOW_TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	// Permissions
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;
	/**
	 * -1 means no ringtone/notification/alarm request is in progress. permissionPosition uses -1
	 * the same way.
	 */
	private static final int PERMISSIONS_REQUEST_CHOOSE_ITEM = -1;

	private static boolean sInitialized = true;

	/** The toolbar color. */
	private int toolbarColor;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	int activityIndex = -1;
	/** An index passed in the start intent to tell the activity which item to scroll to and play. */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	/** Receives returned results from the AudioService. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Receives returned results from the SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receives returned results from the PlaylistManager service. */
	private PlaylistManagerReceiver playlistReceiver;

	/** Used to send broadcast messages in the application to receivers. */
	private LocalBroadcastManager localBroadcastManager;

	/** The AudioService - saved when the service is bound. */
	private AudioService audioService;

	/** The AudioCacheService - saved when the service is bound. */
	private AudioCacheService audioCacheService;

	/** Cache service binding status. */
	private boolean cacheBound;

	/** Cleared when the cache service disconnects. */
	private CacheHelper cacheHelper;

	/** The async task for syncing the cache and playlist. */
	private CacheSyncTask cacheSyncTask;

	/** Whether or not the service is bound. */
	private boolean serviceBound = false;

	/** Whether or not the service is in the process of binding. */
	private boolean serviceBinding = false;

	/** Blinks the current time while the player is paused. */
	private RepeatingTimer progressBlinkTimer = new RepeatingTimer(new Runnable() {
		// The first tick hides the time, because progressBlinkOn starts false. Each tick then
		// flips it.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/** Whether or not the progress time is visible when blinking. */
	private boolean progressBlinkOn = false;

	/** Handles the UI updates of the current progress on player. */
	private final Handler uiHandler = new Handler();

	/** General Toast for use by touch handlers. */
	private Toast toast = null;

	/** The recycler view. */
	protected RecyclerView recyclerView;

	/** The layout manager instance. */
	protected LinearLayoutManager layoutManager;

	/** The refresh menu item. */
	private MenuItem refreshMenuItem;

	// Colors
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private int permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
	private int permissionPosition = -1;

	// Streaming
	private MediaMode streamType = MediaMode.STREAM;

	// Controls
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean retainingInstance;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Data
	private Playlist playlist;

	/** For tracking and canceling the track info task. */
	MetadataTask pendingTask;

	/** The item that we are trying to get info for. */
	AudioItem pendingTrackItem;

	/** Saved track info while activity is getting paused so that we can show it when recreated. */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/** For tracking when the dialog is showing. */
	boolean showingTrackInfo;

	/** The last bad html string that was processed. */
	volatile String lastBadHtml;

	/** The status text set by the service.  Used to match state when recreating activity. */
	private String statusText;

	/** Whether the playlist is loaded from a file and can be expanded. */
	private boolean playlistExpandable;

	/** Whether the first track should be played once the playlist is ready. */
	private boolean autoPlayPending;

	/** The track info view. */
	private View trackInfoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Save reference to content broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the thematic title on the activity
		setToolbarTitle(R.string.Audio604334_activity_title);

		// Update the music controls section
		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id given in its own XML.
			stub.setInflatedId(View.NO_ID);
			View existingContent = stub.inflate();
			if (existingContent == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the ImageButtons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton tempButton = findViewById(R.id.prev);
		if (tempButton != null) tempButton.setOnClickListener(this);

		tempButton = findViewById(R.id.next);
		if (tempButton != null) tempButton.setOnClickListener(this);

		tempButton = findViewById(R.id.indicator_shuffle);
		if (tempButton != null) tempButton.setOnClickListener(this);

		tempButton = findViewById(R.id.indicator_repeat);
		if (tempButton != null) tempButton.setOnClickListener(this);

		// Set up the recycler view
		recyclerView = findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes in content do not change the layout size
		// of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find the index of this activity in the activity class list array
		if (activityIndex == -1) {
			String[] classArray = getResources().getStringArray(R.array.activity_000_classes);
			String packageName = getPackageName() + '.';
			String className = getClass().getName();

			activityIndex = -1;
			final int length = classArray.length;
			for (int x = 0; x < length; ++x) {
				if (className.equals(packageName + classArray[x])) {
					activityIndex = x;
					break;
				}
			}
		}

		/** Whether track info was showing or being retrieved before the activity was recreated. */
		boolean showTrackInfo = false;

		// Restore saved state
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			// Keys must match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as showing track info. That makes the playlist
			// load below use a maximum age of 0 instead of one day.
			if (pendingTrackItem != null) showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restore status text
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get initial intent
		Intent initialIntent = getIntent();
		if (initialIntent != null) {
			// Tell the activity to play the track
			autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
			initialIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load the playlist
		if (!Audio604334_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Load playlist from JSON file
				needRefreshAction = true;
				// While track info is being restored, 0 is passed instead of one day.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Create the playlist from the resource arrays
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistUrl = "Audio604334/playlist_1044247_872899_604334";
				playlistExpander.expanderState = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
				Resources r = getResources();
				playlistExpander.setTrackArrays(
					r.getStringArray(R.array.Audio604334_track_files),
					r.getStringArray(R.array.Audio604334_track_titles),
					r.getStringArray(R.array.Audio604334_track_descriptions),
					r.getStringArray(R.array.Audio604334_track_types)
				);
				playlistExpander.creationType = Playlist.CreationType.AUTOMATIC;
				// Set settings from saved preferences
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.parentActivity = getClass().getName();
				playlist = playlistExpander.build();
				// Set the data for the adapter
				refreshAdapter();
			}
		} else {
			// Preset playlist expandable state if loading a new activity instance and no instance state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// Show the progress spinner if playlist is expanding
			if (Audio604334_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set for proper volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means take the colors from the toolbar theme, replacing the placeholder defaults of
		// activeColor and inactiveColor.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case SHOW_TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// Replaced each time the dialog is created. onSaveInstanceState reads the scroll
				// position from this view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create()
				;
				break;
			case PROGRESS_DIALOG:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							// removeDialog discards the managed dialog, so the next showDialog
							// builds a fresh one through onCreateDialog. Cancelling does nothing
							// if no task is pending.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = pd;
				break;
			default:
				// Call the super to see if it can handle it
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title)
					);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content.
							// Scrolling before layout would have no height to scroll in.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// Get the item
			final AudioItem item = pendingTrackItem;
			// No pending item means there is nothing to fetch, for example after a cancel. The
			// progress dialog is removed on a later pass of the handler rather than while it is
			// still being prepared.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose link equals lastBadHtml is not fetched again. The dialog
					// opens straight away with an empty track, showing only the item's own title
					// and description. A null link also lands here.
					if (isNewBadHtml(item.link)) {
						pendingTrackItem = item;
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(
							new ShoutcastMetadataTask.TaskListener() {
								@Override
								public void onFinished(final Track track) {
									// The result is posted to uiHandler, which was created with
									// the activity and so runs on its thread. showTrackInfo posts
									// once more before touching dialogs.
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(item, track);
											}
										});
									}
								}
								@Override
								public void onBadHtml(String html) {
									// A bad response still opens the dialog, with a null track.
									if (html != null) {
										lastBadHtml = html;
									}
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(item, null);
											}
										});
									}
								}
							}
						);
						pendingTask = task;
						task.execute(new String[] { item.link });
					} else {
						showTrackInfo(item, Track.empty());
					}
				} else {
					pendingTrackItem = item;
					final FileMetadataTask.TaskListener listener = new FileMetadataTask.TaskListener() {
						@Override
						public void onFinished(final Track track) {
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, track);
									}
								});
							}
						}
					};
					// Handle file asset
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							// Set up the path
							String path = item.link;
							// After a rotation the playlist may still be loading: the manager's is the same one.
							Playlist source = playlist != null ? playlist : Audio604334_PlaylistManager.getCurrentPlaylist();
							String folder = source != null ? source.folder : null;
							// An asset path is relative to the playlist folder when one is set.
							// For example, folder "audio" and link "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + '/' + path;
							}
							// Get the file descriptor
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							// Execute the task
							task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// dialog still appears with a null track.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.link });
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		// Set shuffle state on menu
		MenuItem shuffleItem = optionsMenu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem menuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Set repeat state on menu
		MenuItem repeatItem = optionsMenu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int item = R.id.repeat_mode_off;
				switch(mode) {
				case ONE_TRACK:
					item = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					item = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = subMenu.findItem(item);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(optionsMenu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set initial common options menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show / hide share button
		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remove the refresh action if the playlist cannot be refreshed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// AsyncTask.cancel means the task's result is never delivered, so a finished fetch cannot
		// open dialogs on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		stopProgressUpdates();
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int startColor, int defaultColor) {
		// -1 means no swatch color. The controls keep their background and only the theme colors
		// are applied.
		if (startColor != -1) {
			toolbarColor = startColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultColor);
	}

	/**
	Get activity title for analytics page hit.
	*/
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604334_activity_title);
	}

	/**
	Handles the selection of an option menu item.
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String shareText = "";
			// The service's now-playing text and remote link come first. Without a prepared
			// service, the playlist's current item is described.
			if (audioService != null && audioService.isPrepared()) {
				// Track Name
				String trackName = audioService.getNowPlayingText();
				// The placeholder "no track" text is not shared.
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackName);
				}
				// Track URL
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += ' ';
					}
					shareText += currentItem.link;
				}
			} else {
				// Generate the text to share
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = getTrackDescription(audioItem);
				}
			}
			// If we have no text, use the activity title
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
			}
			// Create the intent to share
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.refresh:
			// Save the list index
			savePlaybackState();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case PERMISSIONS_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case PERMISSIONS_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Reset request variables
		permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
		permissionPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resumes the action the user picked before leaving for settings. It needs both
				// saved values, which are cleared whenever the dialog is refused or cancelled.
				if (permissionRequestCode != PERMISSIONS_REQUEST_CHOOSE_ITEM && permissionPosition != -1) {
					checkPermissionAndSet(permissionRequestCode, permissionPosition);
				}
			} else {
				permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
				permissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.autoPlayState = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.Ixsaza.newalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Ixsaza.newalbum.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves the track. Otherwise only the local
			// selection moves and the list redraws.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getSavedRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	Plays the track that was clicked in the list.
	@param position - Position of the list item that was clicked.
	*/
	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	Creates the context menu that will appear when an item in the list is long-pressed.
	@param menu - The menu to populate.
	@param position - Position of the list item that was pressed.
	*/
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The menu is built only for a valid index. Each entry carries the position as its item id
		// and the action as its group.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option is offered only on devices that can make calls.
			if (ringtoneAllowed && isPhoneCapable()) menu.add(PERMISSIONS_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(PERMISSIONS_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(PERMISSIONS_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
			// The cache and player entries that onContextItemSelected serves
			int[] labels = { R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
				R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play, 0, R.string.audio_context_menu_pause,
				R.string.audio_context_menu_stop, R.string.audio_context_menu_reset_position, R.string.audio_context_menu_delete_download };
			for (int group = 11; group <= 19; group++) if (labels[group - 11] != 0) menu.add(group, position, 0, labels[group - 11]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// An item id of -1 cannot be a track position, so it goes straight to the superclass
		// before the id is read as a position.
		case -1:
			return super.onContextItemSelected(item);		}
		// Context items carry the list position as their item id and the action as their group id
		// (see onCreateTrackContextMenu).
		int position = item.getItemId();
		switch(item.getGroupId()) {
		case PERMISSIONS_REQUEST_RINGTONE:
			// See if we can do it
			if (!ringtoneAllowed) break;
			// Check for permission
			if (canWriteSettings()) {
				checkPermissionAndSet(PERMISSIONS_REQUEST_RINGTONE, position);
			} else {
				// Get permission so we can
				requestSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
			}
			return true;
		case PERMISSIONS_REQUEST_NOTIFICATION:
			// See if we can do it
			if (!notificationAllowed) break;
			// Check for permission
			if (canWriteSettings()) {
				checkPermissionAndSet(PERMISSIONS_REQUEST_NOTIFICATION, position);
			} else {
				// Get permission so we can
				requestSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
			}
			return true;
		case PERMISSIONS_REQUEST_ALARM:
			// See if we can do it
			if (!alarmAllowed) break;
			// Check for permission
			if (canWriteSettings()) {
				checkPermissionAndSet(PERMISSIONS_REQUEST_ALARM, position);
			} else {
				// Get permission so we can
				requestSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
			}
			return true;
		case 4:
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					// Generate the body
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String body = getTrackDescription(audioItem);

						if (body.length() == 0) {
							body = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
						}

						// Create the intent to share the track
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, body);
					} else {
						// Show error message
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					// Show error message
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				// Start the activity if we have the intent
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					// Show the progress alert dialog
					showDialog(PROGRESS_DIALOG);
				}
			}
			return true;
		case 11:
			// Download the track and play it when done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// If the track is playable, then get parameters
					if ((audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code, because intents differing
						// only in extras would otherwise resolve to the same PendingIntent and
						// overwrite each other's track index.
						int serviceRequest = RequestCodes.next();
						Playlist useForSection = playlist;
						String alertText = audioItem.title;
						// Setup - autoplay service intent
						Intent serviceIntent = new Intent("com.Ixsaza.newalbum.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.Ixsaza.newalbum.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.Ixsaza.newalbum.extra.PLAYER_TYPE", 0);
						if (useForSection != null) {
							serviceIntent.putExtra("com.Ixsaza.newalbum.extra.PLAYLIST_ID", useForSection.playlistId);
						}
						serviceIntent.putExtra("com.Ixsaza.newalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio604334_PlaylistManager.getActionPrefix());
						if (alertText != null && !alertText.isEmpty()) {
							serviceIntent.putExtra("com.Ixsaza.newalbum.extra.TITLE", alertText);
						}
						Intent loadIntent = Audio604334_PlaylistManager.createLoadIntent(this, "Audio604334_playlist.json");
						// The load intent gets a separate request code for the same reason.
						serviceIntent.putExtra("com.Ixsaza.newalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Get the pending intent
						PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequest, serviceIntent, 0);

						if (pendingIntent != null) {
							// Make the call to start the download service
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.link, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.Ixsaza.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", audioItem.link);
								intent.putExtra("com.Ixsaza.newalbum.extra.AUTOPLAY", true);
								intent.putExtra("com.Ixsaza.newalbum.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Track the event
						getEventName();
						getActivityTitleForAnalytics();

						return true;
					}
				}
			}
			break;
		case 12:
			// Download the track without playing it
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// If the track is playable, then cache directly
					if ((audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadDefault(audioItem.link);
						} else {
							Intent intent = new Intent("com.Ixsaza.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", audioItem.link);
							intent.putExtra("com.Ixsaza.newalbum.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;
		case 13:
			// Cancel a queued or running download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					AudioCacheService cacheService = audioCacheService;
					String link = audioItem.link;
					// Only queued or running downloads can be cancelled. The cancel goes to
					// FileDownloader with the link, a timestamp and the cache file in use.
					if (cacheService.cacheMap != null && link != null && link.length() > 0) {
						CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(link);
						if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
							Intent cancelIntent = new Intent("com.Ixsaza.newalbum.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", link);
							cancelIntent.putExtra("com.Ixsaza.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.Ixsaza.newalbum.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
							cacheService.startService(cancelIntent);
							return true;
						}
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause the track if it is the current one
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.autoPlayState = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
			break;
		case 17:
			// Stop the track if it is the current one
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.autoPlayState = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
			break;
		case 18:
			// Reset the playback position of the track
			if (audioService != null && playlist != null) {
				boolean reset = false;
				// For the playing track, the player is also rewound to 0. For any other track,
				// only the cached position is reset, which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.autoPlayState = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getLink(position), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getLink(position), 0);
					reset = true;
				}
				// Notify adapter
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.delete(audioItem.link);
					} else {
						Intent intent = new Intent("com.Ixsaza.newalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", audioItem.link);
						startService(intent);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);		}
		// Every group that breaks out above ends here, so any recognised group reports the
		// selection as consumed even when nothing was done. Only unknown groups reach the
		// superclass.
		return true;
	}

	/**
	Handles Activity onStart events.
	*/
	@Override
	protected void onStart() {
		super.onStart();

		// Get the media mode saved in the preferences
		streamType = PodcastPreferences.getMediaMode(this);

		// If the service is not bound...
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to AudioService
			String action = "com.Ixsaza.newalbum.audio.action.START";
			Intent serviceIntent = new Intent(action, null, this, AudioService.class);
			// Set the player type
			serviceIntent.putExtra("com.Ixsaza.newalbum.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.Ixsaza.newalbum.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Ixsaza.newalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.Ixsaza.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Ixsaza.newalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.Ixsaza.newalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.Ixsaza.newalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up the ringtone set receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Ixsaza.newalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Ixsaza.newalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up the playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update controls to match status
		updateServiceState();
	}

	/**
	Handles Activity onStop events.
	*/
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// Skipped while the manager is busy. An expansion is started with SAVE_AFTER_EXPANDING
			// set.
			if (!Audio604334_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// If the service is bound, unbind so it can go away
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Both flags are reset so onStart binds again.
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
		}

		// Unregister audio service receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone receiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Done with views
		titleView = null;
		seekBar = null;

		// Clean up the refresh
		hideRefreshAction();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.restartSession();
			PlaylistStatus status = Audio604334_PlaylistManager.getStatus(this);
			// An EXPANDED status triggers a new expansion. A SAVED status reloads the file if it
			// is under one day old.
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save if retrieving track info
		if (pendingTrackItem != null)	{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save the last bad html getting track info
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info text
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the progress state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Ask the parent checker whether or not the activity should allow navigating there
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	Handles Audio Service Messages
	*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getAction();
			// Broadcasts about some other playlist are ignored, so these controls only track
			// playback of this activity's playlist.
			if (!isPlayingThisPlaylist()) return;
			if ("com.Ixsaza.newalbum.broadcast.STATE_CHANGED".equals(status)) {
				final String state = intent.getStringExtra("com.Ixsaza.newalbum.extra.STATE");
				intent.getIntExtra("com.Ixsaza.newalbum.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of an AudioService.State constant.
				// valueOf throws on null or an unknown name.
				switch(AudioService.State.valueOf(state)) {
				case Preparing:
					if (audioService != null) setTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopProgressUpdates();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					stopProgressUpdates();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startProgressBlink();
					break;
				case Stopped:
					if (seekBar == null) seekBar = findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopProgressUpdates();
					// Stopping clears the title unless it already shows the "no track" text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				default:
					break;
				}

				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Ixsaza.newalbum.broadcast.POSITION_CHANGED".equals(status)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.Ixsaza.newalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeUtils.formatTime(seekPosition));
				}
			} else if ("com.Ixsaza.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(status)) {
				String nowPlaying = intent.getStringExtra("com.Ixsaza.newalbum.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Mirrors the Stopped case: while stopped, new now-playing text is blanked
					// unless the title currently shows "no track".
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.Ixsaza.newalbum.broadcast.ERROR".equals(status)) {
				// Set the title to the error message...
				String errorMessage = intent.getStringExtra("com.Ixsaza.newalbum.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	Handles Ringtone Set Messages
	*/
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getAction();
			if ("com.Ixsaza.newalbum.SetRingtoneService.RINGTONE_SET".equals(status)) {
			} else if ("com.Ixsaza.newalbum.SetRingtoneService.ERROR".equals(status)) {
			}
		}
	}

	/**
	Handles Audio Cache Service Messages
	*/
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	Handles Playlist Manager Messages
	*/
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getAction();
			if ("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(status)) {
				// Computed before the playlist field is replaced, so the check compares the
				// service against the old playlist. If the service holds nothing or the old
				// playlist, it is handed the loaded one further down.
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Preserve the setting for the repeat and shuffle mode
				Playlist.RepeatMode originalRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getSavedShuffleMode();
				// Get the latest loaded
				Playlist loaded = Audio604334_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncServicePlaylist(playlist);
					// Set the data for the adapter
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist is written back with the modes taken from preferences.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						// Make sure that any saved state for auto play is erased
						audioService.autoPlayState = 0;
					}
					// Set initial state
					updateServiceState();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startProgressBlink();
					}
				}
			} else if ("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(status)) {
				// A playlist that could not be loaded is rebuilt by expanding it from its sources.
				startPlaylistExpand();
			} else if ("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(status)) {
				// Same ordering as the loaded case: decide about syncing the service before the
				// playlist field changes.
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Preserve the setting for the repeat and shuffle mode
				Playlist.RepeatMode originalRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getSavedShuffleMode();
				// Get the expanded playlist
				Playlist expanded = Audio604334_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncServicePlaylist(playlist);
					// Notify the adapter that the dataset has changed
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (syncService) {
						audioService.setPlaylist(playlist);
						// Make sure that any saved state for autoplay is erased
						audioService.autoPlayState = 0;
					}
				}
				// Expanding is not happening anymore
				hideRefreshAction();
			} else if ("com.Ixsaza.newalbum.Audio604334.PlaylistManager.broadcast.ERROR".equals(status)) {
				String message = intent.getStringExtra("com.Ixsaza.newalbum.PlaylistManager.extra.STATUS");
				if (message != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					switch(PlaylistStatus.valueOf(message)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 Compute the eventName as 'category_event'
	*/
	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPlayModePreferences() {
		return getSharedPreferences("com.Ixsaza.newalbum.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPlayModePreferences();
		if (preferences != null) {
			String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A missing entry yields the OFF default. valueOf throws if the stored text is not a
			// RepeatMode name. The fallback below runs only when no preferences object is
			// returned.
			mode = Playlist.RepeatMode.valueOf(value);
		}
		// If value not found.. check current playlist or music service
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPlayModePreferences();
		if (preferences != null) {
			String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		// If value not found.. check current playlist or music service
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	void savePlaybackState() {
		if (layoutManager != null) {
			// Save the list index
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list. Storing 0 keeps the later scrollToPosition valid.
			if (listIndex == -1) listIndex = 0;
			// getPreferences is the activity's own file. The shuffle and repeat modes live in the
			// separately named file from getPlayModePreferences.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player State
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	Returns the share text of a track.
	@param audioItem - the track to describe.
	@return track description String.
	*/
	private String getTrackDescription(AudioItem audioItem) {
		// Builds "title (artist, album)" with only the parts present. For example, "Intro" with
		// artist "Band" and album "Live" gives "Intro (Band, Live)". A remote link is added after
		// a space. Without a title, only the link is used. The result is always wrapped in the
		// listening_to string.
		String trackDescription = "";
		if (audioItem != null) {
			String nameAndDescription = audioItem.title;
			if (nameAndDescription != null && nameAndDescription.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nameAndDescription += " (";
					if (hasArtist) {
						nameAndDescription += artist;
						if (hasAlbum) {
							nameAndDescription += ", " + album;
						}
						if (hasYear) {
							nameAndDescription += ", " + year;
						}
					} else if (hasAlbum) {
						nameAndDescription += album;
						if (hasYear) {
							nameAndDescription += ", " + year;
						}
					} else if (hasYear) {
						nameAndDescription += year;
					}
					nameAndDescription += ')';
				}
				if (audioItem.isRemote()) {
					if (nameAndDescription.length() > 0) nameAndDescription += ' ';
					nameAndDescription += audioItem.link;
				}
				trackDescription = nameAndDescription;
			} else {
				String link = audioItem.link;
				if (link != null && link.length() > 0) {
					trackDescription = audioItem.link;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone-capable. Only an explicit PHONE_TYPE_NONE
		// hides the ringtone option.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install. From API 23 on, it
		// must be granted by the user and checked with Settings.System.canWrite.
		return Build.VERSION.SDK_INT < 23 || android.provider.Settings.System.canWrite(this);
	}

	/**
	 * If the options menu is not built yet, the spinner request is remembered in
	 * startProgressWhenReady, and onCreateOptionsMenu applies it once refreshMenuItem exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Always clears the deferred request, so a menu built later will not show a stale spinner.
		startProgressWhenReady = false;
	}

	/**
	Updates the controls to match the current status of the service.  When the service
	is not playing this playlist, the text is set to "No Track" and the seek bar is disabled.
	*/
	void updateServiceState() {
		// Get the seek bar
		seekBar = findViewById(R.id.seekbar);
		// Set up the UI elements
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopProgressUpdates();
				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten from the service only when nothing meaningful is
					// shown. Error and status text set through setTitleText survive.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String timeText;
					// A position of -1 shows as 0 and "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeUtils.formatTime(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					timeText = duration != -1 ? TimeUtils.formatTime(duration) : "0:00";
					setTotalTimeText(timeText);
					// Start the progress updates if service is playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop, which stops itself when the
						// service is no longer playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek. The service is asked to seek only when it
						// is playing this playlist. The time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeUtils.formatTime(progress));
						}
					}
				});
				// Update the play and pause icons
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	Keeps a reference to the bound AudioService and syncs it with the playlist.
	*/
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The checks that follow guard against a null audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Update controls to match status
			updateServiceState();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startProgressBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// If nothing is loaded into the service, give it this playlist
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.autoPlayState = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					// Use the service's version of the playlist
					playlist = audioPlaylist;
					// Make sure that any saved state for autoplay is erased
					audioService.autoPlayState = 0;
					audioService.setAutoPlay(false);
					// Refresh the adapter for the newly loaded playlist
					AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// Do we need to auto-play a track?
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	Keeps a reference to the bound AudioCacheService and sets up its cache files.
	*/
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			String audioCacheFilename = "audio_cache.dat";
			if (audioCacheFilename.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					// Switch files if the current cache is not this one
					if (!audioCacheFilename.equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.setCurrentFile(audioCacheFilename, true);
						} else {
							AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cacheMap);
							audioCacheService.save(audioCacheService.currentFilename);
							audioCacheService.setCurrentFile(audioCacheFilename, false);
						}
					}
				} else {
					audioCacheService.setCurrentFile(audioCacheFilename, false);
				}
			}
			// Merge this activity's cache file into the current one
			String fileNameToMergeAndDelete = "Audio604334_cache.dat";
			if (fileNameToMergeAndDelete.length() > 0) {
				// The per-activity file is merged unless it was recorded as not found or is
				// already the current cache file.
				boolean notLastLoaded = !AudioCacheService.wasNotFound(audioCacheService, fileNameToMergeAndDelete) &&
						!fileNameToMergeAndDelete.equals(audioCacheService.currentFilename);
				if (notLastLoaded) {
					// Load the named file
					Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
					intent.putExtra("com.Ixsaza.newalbum.extra.FILENAME", fileNameToMergeAndDelete);
					intent.putExtra("com.Ixsaza.newalbum.extra.MERGE_AND_DELETE", true);
					audioCacheService.startService(intent);
				}
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio604334.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	Sends the playlist to the playlist manager service to be saved as JSON.
	*/
	private void savePlaylist() {
		Intent intent = new Intent("com.Ixsaza.newalbum.Audio604334.PlaylistManager.action.SAVE", null, this, Audio604334_PlaylistManager.class);
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.FILENAME", "Audio604334_playlist.json");
		// The playlist is handed to the manager through its static current playlist, set before
		// the service is started.
		Audio604334_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	Asks the playlist manager service to load the saved playlist.
	@param maxAge - The maximum age of the saved playlist in milliseconds.
	*/
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.Ixsaza.newalbum.Audio604334.PlaylistManager.action.LOAD", null, this, Audio604334_PlaylistManager.class);
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.FILENAME", "Audio604334_playlist.json");
		// The saved file is accepted only if it is younger than maxAge milliseconds.
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	Updates the seek bar and current time every second while playing.
	*/
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeUtils.formatTime(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					// Reposts itself only while playing, so pausing or stopping ends the loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	Starts blinking the current time, if not already blinking.
	*/
	private void startProgressBlink() {
		if (progressBlinkTimer != null) {
			// The running flag keeps the blink from being posted twice, which would toggle the
			// time view twice per interval.
			if (!progressBlinkTimer.running) {
				progressBlinkTimer.handler.postDelayed(progressBlinkTimer.runnable, progressBlinkTimer.interval);
				progressBlinkTimer.running = true;
			}
		}
	}

	/**
	Stops blinking the current time and leaves it visible.
	*/
	void stopProgressUpdates() {
		if (progressBlinkTimer != null && currentTimeView != null) {
			progressBlinkTimer.handler.removeCallbacks(progressBlinkTimer.runnable);
			progressBlinkTimer.running = false;
			// Left visible, so stopping mid-blink never leaves the time hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	Show the play and hide the pause button or vice versa
	*/
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing is only shown when the service is playing this activity's playlist.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	Checks our record of the last bad html url.
	@param lastHtml - The html link to check.
	@return True if lastHtml is not null and not the same as the last bad one, false otherwise.
	*/
	private boolean isNewBadHtml(String lastHtml) {
		// Only a non-null link that differs from lastBadHtml counts as new.
		if (lastHtml != null && !lastHtml.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Requests permission to change system settings so that the track can be
	 * set as the ringtone / notification / alarm sound.
	 *
	 * @param request - PERMISSIONS_REQUEST_RINGTONE / NOTIFICATION / ALARM
	 * @param position - The position in the playlist of the entry.
	 */
	private void requestSettingsPermission(int request, int position) {
		// Remember what the user chose
		this.permissionRequestCode = request;
		this.permissionPosition = position;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Ixsaza.newalbum"));
							// The request code 50 must match the check in onActivityResult.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Remove saved references
							permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
							permissionPosition = -1;
							break;
						default:
							// Remove saved references
							permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
							permissionPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Remove saved references
					permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
					permissionPosition = -1;
				}
			}
		);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			;
		// Positive and negative buttons share one listener and are told apart by the which
		// argument. Any other button clears the saved request, like cancel does.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener)
			.create()
			.show()
		;
	}

	/**
	 * Checks for the external storage permission and sets the track as the
	 * ringtone / notification / alarm sound when it is granted.
	 *
	 * @param request - PERMISSIONS_REQUEST_RINGTONE / NOTIFICATION / ALARM
	 * @param position - The position in the playlist of the entry.
	 */
	private void checkPermissionAndSet(int request, int position) {
		// Remember what the user chose
		this.permissionRequestCode = request;
		this.permissionPosition = position;
		// Ask the user for permission to write the file
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									//Prompt the user once explanation has been shown
									ActivityCompat.requestPermissions(Audio604334.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Remove saved references
									permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
									permissionPosition = -1;
									break;
								default:
									// Remove saved references
									permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
									permissionPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Remove saved references
							permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
							permissionPosition = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					request
				);
			}
		}
		// Permission is granted
		else {
			// Do the operation
			switch (request) {
				case PERMISSIONS_REQUEST_RINGTONE: {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				} break;
				case PERMISSIONS_REQUEST_NOTIFICATION: {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case PERMISSIONS_REQUEST_ALARM: {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				} break;
			}
			// Remove saved references
			permissionRequestCode = PERMISSIONS_REQUEST_CHOOSE_ITEM;
			permissionPosition = -1;
		}
	}

	/**
	Sets the title text.
	@param text - The text to set at the top.
	*/
	private void setTitleText(String text) {
		// Save the status text
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	Sets the current time text at current player position.
	@param text - The text to set in the current time control.
	*/
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	Sets the total time text.
	@param text - The text to set in the total time control.
	*/
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the track in the playlist and tells the audio service to play it,
	 * binding to the service if necessary.
	 */
	private void playTrack(int i) {
		// Set the current item index
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		// Get the item from the adapter
		AudioItem playItem = null;
		AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			if (adapter.playlist != null) {
				playItem = adapter.playlist.getItem(i);
			}
		}

		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.autoPlayState = 0;
			audioService.setAutoPlay(false);

			// Start the service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Ixsaza.newalbum.extra.TRACK_INDEX", i);
			startService(intent);
			// Cleared so the next setTitleText looks the view up again.
			titleView = null;

			// Bind if necessary
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Update controls to match status
				updateServiceState();
			}
		}
	}

	/**
	Refresh the adapter.
	*/
	private void refreshAdapter() {
		if (recyclerView == null) return;
		// The adapter is created once. Later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
		} else {
			// Get the adapter
			AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Set list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Start playing
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Start playing
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			} else {
				// Neither autoplay request is pending, so there is nothing more to do.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	Hands the given playlist to the audio service, keeping the service's current track selected in it.
	@param newPlaylist - The playlist to hand to the service.
	*/
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, carrying over the service's current track and player
		// state. Nothing happens when the service or newPlaylist is null. If the service already
		// has a playlist that is not isSameAs newPlaylist, the method returns early and the
		// service keeps its own.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				Playlist current = playlist;
				boolean unchanged = true;
				// The same instance counts as unchanged, so the index search is skipped. Otherwise
				// every listed field is compared, and any difference, or a null current playlist,
				// triggers re-indexing.
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.sourceUrl, current.sourceUrl)
								|| !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
								|| !ObjectUtils.equal(servicePlaylist.parentActivity, current.parentActivity)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.version, current.version)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it points at the item the
					// service reports as current. Otherwise the current item is searched for in
					// the new list: first by equals, then by link ignoring case. For example,
					// "A.MP3" matches "a.mp3".
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Look for the service's current track in the new playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						index = -1;
						if (currentTrack != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int x = 0; x < size; x++) {
									if (currentTrack.equals(newPlaylist.items.get(x))) {
										index = x;
										break;
									}
								}
							}
							if (index == -1) {
								String trackLink = currentTrack.link;
								if (newPlaylist.items != null && trackLink != null) {
									int size = newPlaylist.items.size();
									for (int x = 0; x < size; x++) {
										if (trackLink.equalsIgnoreCase(newPlaylist.items.get(x).link)) {
											index = x;
											break;
										}
									}
								}
							}
						}
					}
					// An index that is not found stays -1 and fails isValidIndex, so the new
					// playlist keeps whatever current index it already had.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied even when nothing changed, so the handed-over playlist reports the
				// service's real state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.autoPlayState = 0;
		}
	}

	/**
	Set the shuffle mode.
	@param mode - The shuffle mode to set.
	@param message	- The text to show as a toast.
	*/
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Set shuffle state
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's shuffle order is taken from the activity's playlist when the sizes
				// match or the service list is empty, so both lists shuffle alike. The order was
				// just regenerated above. new ArrayList copies it, so later changes to one list
				// don't reach the other.
				boolean useStored = false;
				if (playlist != null) {
					// Reuse the stored shuffle order if it fits the service's playlist
					if (playlist.shuffleOrder != null &&
						(audioPlaylist.items == null || audioPlaylist.items.size() == 0 ||
						playlist.shuffleOrder.size() == audioPlaylist.items.size())){
						useStored = true;
						audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					}
				}
				// No usable stored order, for example 5 entries against 7 service items, so the
				// service playlist shuffles on its own.
				if (!useStored) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save the state
		SharedPreferences preferences = getPlayModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// Add visual feedback
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tintColor;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveColor;
					break;
				case SHUFFLE:
					tintColor = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	Set the repeat mode.
	@param mode - The repeat mode to set.
	@param message	- The text to show as a toast.
	*/
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the state
		SharedPreferences preferences = getPlayModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// Add visual feedback
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tintColor;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		if (color == -1) {
			// Get the color from the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		// Set the inactive color
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Customize the drawable
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Customize the drawable
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		// Customize the drawable
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Customize the drawable
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Customize the drawable
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Customize the drawable
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Gets the display name of a sound type.
	 * @param type	- The item type corresponding to RingtoneManager.TYPE_xxxxx
	 * @return - The name of the type.
	 */
	private String getSoundTypeName(int type) {
		int resourceId = 0;
		switch(type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		default:
			// Only the three RingtoneManager types are accepted. Callers pass only these.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		// Return the string
		return getString(resourceId);
	}

	/**
	 * Sets the track specified as the default sound.
	 * @param position - The position of the track to set as the sound.
	 * @param type - RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 */
	private void setAsSound(int position, int type) {
		// Setting a sound needs mounted external storage. Otherwise the user gets a message naming
		// the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				// An invalid position leaves audioItem null and shows the "could not get item"
				// message.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null) {
				// Check for live stream status
				if (audioItem.type.isLiveStream()) {
					String ringtoneName = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, ringtoneName, Toast.LENGTH_LONG).show();
				} else {
					// Setting a ringtone needs a phone
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Create the intent and set the parameters
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Ixsaza.newalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.Ixsaza.newalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Ixsaza.newalbum.SetRingtoneService.RINGTONE_TYPE", type);
						// Start the service
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
			}
		} else {
			// Get the name of the ringtone
			String ringtoneName = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			// Show the message
			Toast.makeText(this, ringtoneName, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts expanding the playlist in the playlist manager service.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.Ixsaza.newalbum.Audio604334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604334_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistUrl = "Audio604334/playlist_1044247_872899_604334";
		playlistExpander.creationType = Playlist.CreationType.AUTOMATIC;
		// Set settings from saved preferences
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.parentActivity = getClass().getName();
		// The seed playlist is built without track arrays. The arrays are passed below by resource
		// id.
		Audio604334_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// Include the resource arrays of the static playlist
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604334_track_files);
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604334_track_titles);
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604334_track_descriptions);
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604334_track_types);
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.FILENAME", "Audio604334_playlist.json");
		// Save the playlist after expanding
		intent.putExtra("com.Ixsaza.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Start the progress spinner
		showRefreshAction();
	}

	/**
	 * Fills in the track info fields for the track info dialog.
	 */
	private void fillTrackInfo(AudioItem item, Track track) {
		// A null track or the Track.empty() instance falls back to the item's own title and no
		// stream details. Artist, album and year are always blanked here, so onPrepareDialog hides
		// those sections.
		if (track != null && track != Track.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With metadata the title reads: item title, a blank line, then the stream's title.
			// For example, "Radio", blank line, "Song".
			trackInfoTitle = track.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + track.getTitle() : item.title;
			trackInfoShoutcast = getString(track.status != 0 ? R.string.metadata_status_online :
				R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, track.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for the item.
	 */
	void showTrackInfo(final AudioItem item, final Track track) {
		// Cleared at once so onSaveInstanceState no longer records a fetch in progress. The dialog
		// work itself is posted.
		pendingTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					// Set the track info
					fillTrackInfo(item, track);
					// Reset the scroll to top
					trackInfoScrollY = 0;
					// Set the tracking variable for screen rotation
					showingTrackInfo = true;
					// Show the dialog
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewBadHtml(item.link);
				}
			});
		}
	}

	/**
	Synchronizes the cache status of all playlist items with the cached files and the player state.
	*/
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. Every step reads the activity through this field.
		 */
		Audio604334 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Read-only media still counts, because cached files only need to be readable.
				String state = Environment.getExternalStorageState();
				boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean onUnmeteredNetwork = NetworkUtils.isOnUnmeteredNetwork();
				if (activity.audioService != null) {
					boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Stops early once the task is cancelled.
					for (int x = 0, len = activity.playlist.size(); x < len && !isCancelled(); ++x) {
						AudioItem item = activity.playlist.getItem(x);
						if (item != null) {
							String link = item.link;
							// Compare the file of this item to the file of the current item
							boolean fileMatch = false;
							// Items are matched to the playing item by file name, ignoring case.
							if (currentItem != null && item.link != null && currentItem.link != null) {
								String itemFilename = AudioItem.getFilename(item.link);
								String currentFilename = AudioItem.getFilename(currentItem.link);
								fileMatch = itemFilename.equalsIgnoreCase(currentFilename);
							}
							// Handle the file status
							if (activity.audioCacheService.hasItem(link)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(link);
								// A kept entry whose file is gone loses its keep flag. A
								// downloaded entry becomes kept if its file exists, and is reset
								// to NONE otherwise.
								if (cacheItem.keep) {
									boolean fileExists = hasExternalStorage && activity.audioCacheService != null &&
										cacheItem.filename != null && cacheItem.filename.length() > 0 &&
										new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
									if (!fileExists) {
										activity.audioCacheService.setKeep(link, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = hasExternalStorage && activity.audioCacheService != null &&
										cacheItem.filename != null && cacheItem.filename.length() > 0 &&
										new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
									if (fileExists) {
										activity.audioCacheService.setKeep(link, true);
									} else {
										activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								// Handle the download status
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads start only on an unmetered network. PLAYING or
								// STREAMING marks on anything other than the current file become
								// STOPPED.
								if (onUnmeteredNetwork && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.link);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING &&
									(!isPlayingThis || !fileMatch)) {
									activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.STOPPED);
									changed = true;
								} else if (status == CacheItem.CacheStatus.STREAMING &&
									(!isPlayingThis || !fileMatch)) {
									activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// Handle the current item status
							if (isPlayingThis && fileMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file state is reconciled, because playback status
					// cannot be known.
					for (int x = 0, len = activity.playlist.size(); x < len && !isCancelled(); ++x) {
						AudioItem item = activity.playlist.getItem(x);
						if (item != null) {
							String link = item.link;
							if (activity.audioCacheService.hasItem(link)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(link);
								if (cacheItem.keep) {
									boolean fileExists = hasExternalStorage && activity.audioCacheService != null &&
										cacheItem.filename != null && cacheItem.filename.length() > 0 &&
										new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
									if (!fileExists) {
										activity.audioCacheService.setKeep(link, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = hasExternalStorage && activity.audioCacheService != null &&
										cacheItem.filename != null && cacheItem.filename.length() > 0 &&
										new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
									if (fileExists) {
										activity.audioCacheService.setKeep(link, true);
									} else {
										activity.audioCacheService.setStatus(link, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Return changed flag
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Get the changed flag
			Boolean changed = (Boolean) result;
			// Notify the adapter
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
