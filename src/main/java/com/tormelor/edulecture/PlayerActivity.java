/*
 * Plays a lecture full-screen. The lecture file comes from the launching Intent: it is downloaded,
 * copied from a content Uri, or taken as a plain path. The note is then loaded on a background
 * thread, and a page view, a hidden audio playback view and a control panel are stacked in one
 * FrameLayout. Per-page audio lengths are summed into noteStarts, noteDurations and totalDuration,
 * so the control panel's single lecture-wide timeline maps to a page index plus an offset inside
 * that page's audio. progressHandler converts page positions to global time, and the seek actions
 * reverse that mapping to pick a page and an offset.
 */
package com.tormelor.edulecture;

import app.res.ActivityStack;
import app.res.ResourceIdsSecondary;
import control.ControlPanel;
import control.ControlPanel.OnPlayerActionChangedListener;
import control.ControlPanel.PlayerAction;
import app.image.DeviceStorage;
import app.dialog.WaitDialog;
import app.download.DownloadResult.ResultCode;
import app.media.AudioRecordView;
import app.media.AudioRecordView.PlayerState;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.util.ScreenUtils;
import app.storage.AppStorage;
import app.storage.AppStorage.StorageMode;
import app.storage.NoteManager;
import view.NoteView;

import static app.media.AudioRecordView.RecordPlayState.PLAYING;
import static app.media.AudioRecordView.RecordPlayState.PLAY_PAUSE;
import static app.media.AudioRecordView.RecordPlayState.PLAY_STOP;
import static app.media.AudioRecordView.RecordPlayState.REC_STOP;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;

public class PlayerActivity extends Activity 
{
	private String fileName;
	private NoteView playerView;
	private AudioRecordView playbackView;
	private ControlPanel controlPanel;
	private FrameLayout container;
	private WaitDialog waitDialog;
	
	/**
	 * Sum of all page audio times of the loaded note, filled in loadLecture; it is the length of
	 * the control panel's timeline and the cap for fast-forward.
	 */
	private long totalDuration = 0;
	/**
	 * noteStarts[i] is the global start time of page i, the sum of the durations of pages 0 to
	 * i-1.
	 */
	private long[] noteStarts;
	/**
	 * Audio time of each page from note.getPageTime(i), one entry per page.
	 */
	private long[] noteDurations;
	
	private ProgressDialog progressDialog;
	private Context context;
	
	/**
	 * Copied from ScreenUtils in onCreate and used only to size the NoteView.
	 */
	private int width, height;
	/**
	 * Set from the IS_PLAYER_APP extra by the loader thread; when true the note comes from
	 * NoteDatabase, and onDestroy leaves the storage mode alone.
	 */
	private boolean isPlayerApp = false;
	/**
	 * Filled by the loader thread when no note is produced and shown in the error dialog; it keeps
	 * its empty default when the failure has no matching message.
	 */
	private String errorMessage = "";
	/**
	 * Set by readIntentAndLoad before createPlayerViews and read by the extraction in loadLecture.
	 */
	private String filePath = "";
	
	private String downloadLink = "";
	/**
	 * -999 is the default for an Intent without an id and for every non-download launch.
	 */
	private int velsazoId = -999;
	private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Registers this activity in the shared ActivityStack; onDestroy removes it again.
        ActivityStack.getInstance().pushActivity(this);
        
        // Window features must be requested before setContentView adds content, so this runs
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
        						  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
    	width = ScreenUtils.windowWidth;
    	height = ScreenUtils.windowHeight;
    	
        container = new FrameLayout(this);
        ViewGroup.MarginLayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        containerLayoutParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(containerLayoutParams);
        setContentView(container);
        
        context = this;
        
        // The indeterminate loading dialog stays up until buildControlPanel attaches the views or
        // the loader thread reports an error.
        progressDialog = ProgressDialog.show(this, null, this.getString(ResourceIdsSecondary.resIdLoading), true);
        waitDialog = new WaitDialog(context);
        
        // Loading may finish asynchronously, in the download callback or the loader thread, so
        // onCreate returns with only the empty container on screen.
        readIntentAndLoad();
    }
    

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    
	    // Both orientations do the same thing: refresh the ScreenUtils metrics and reset the
	    // NoteView's drag matrix. Any other orientation value is ignored.
	    switch (newConfig.orientation)
	    {
	        case Configuration.ORIENTATION_PORTRAIT:
	        {
	        	ScreenUtils.initDisplayMetrics(context);
	        	playerView.resetDragMatrix();
	        }
	        break;
	        case Configuration.ORIENTATION_LANDSCAPE:
	        {
	        	ScreenUtils.initDisplayMetrics(context);
	        	playerView.resetDragMatrix();
	        }
	        break;
	    }
	}
	
	private void readIntentAndLoad()
	{
		Intent handledIntent = getIntent();
		String extraTask = handledIntent.getStringExtra("EXT_TASK");
		// Only the exact task DOWNLOAD_AND_PLAY takes the download route; a missing or different
		// value uses a local file.
		if(extraTask != null && !extraTask.isEmpty() && extraTask.equals("DOWNLOAD_AND_PLAY"))
		{
			
			downloadLink = handledIntent.getStringExtra("FILE_DOWNLOAD_LINK");
			velsazoId = handledIntent.getIntExtra("FILE_VELSAZO_ID", -999);
			userId = handledIntent.getStringExtra("USER_ID");
			
			// Results come back through ImportCallback. createPlayerViews is reached only from
			// onResult, so on an error no views are built and the dialog's Ok button closes the
			// activity.
			NoteManager.getInstance().downloadAndImport(context, downloadLink, velsazoId, 
													    userId, new NoteManager.ImportCallback()
			{
				@Override
				public void onResult(boolean success, File resultFile)
				{
					AppStorage.getExtension(resultFile);
					// filePath now names the downloaded file, which loadLecture extracts.
					filePath = resultFile.getAbsolutePath();
					createPlayerViews();
				}

				@Override
				public void onError(ResultCode resultCode, String message)
				{
					String mesToShow = "";
					// Turns each download failure into a localized message. WRONG_LEC and
					// JSON_ERROR share the invalid-lecture text, and only some messages embed the
					// returned message string. Any other code gets the unknown-error text.
					switch(resultCode)
					{
					case WRONG_LEC: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdInvalidLecture, 
													 	  message);
							break;
					case JSON_ERROR: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdInvalidLecture, 
							 					    	  message);
							break;
					case NO_PERMITTED: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdNotPermitted, 
														  message);
							break;
					case NOT_ENOUGH_SPACE: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdNotEnoughSpace);
							break;
					case FILE_NOT_FOUND: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdFileNotFound);
							break;
					case URL_ERROR: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdUrlError);
							break;
					case IO_EXCEPTION: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdIoError);
							break;
					case EXPIRE_LIMIT: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdExpired, 
														  message);
							break;
					default: 
							mesToShow = context.getString(ResourceIdsSecondary.resIdUnknownError);
							break;
					}
					// The dialog cannot be cancelled, so Ok, which finishes the activity, is the
					// only way out.
					new AlertDialog.Builder(
								new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
									.setTitle(ResourceIdsSecondary.resIdErrorTitle)
				                  	.setMessage(mesToShow)
				                  	.setCancelable(false)
				                  	.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				                  	{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											finish();
										}
									}).show();
				}
			});
		}
		else
		{
			// IS_PLAY_WITH_URI marks a file handed over as a content Uri; it must be copied into a
			// temp file before it can be read by path.
			boolean excOpen = handledIntent.getBooleanExtra(
	                							"IS_PLAY_WITH_URI", 
	                							false);
			// A local file carries no id or user, so both reset to their defaults.
			velsazoId = -999;
			userId = "";
			
    		if(excOpen)
    		{
    			Uri uri = handledIntent.getData();
    			String fileName = handledIntent.getStringExtra("FILE_NAME_OR_PATH");
    			// The temp directory is cleared before the copy. Only the name part of
    			// FILE_NAME_OR_PATH is kept, so a value such as "/a/b/lec.x" becomes a file named
    			// lec.x inside the temp directory.
    			AppStorage.clearTempFiles();
    			File cache = AppStorage.getTempFilesDir();
    			cache.mkdir();
    			filePath = new File(cache, new File(fileName).getName()).getAbsolutePath();
    			// The copy is started before createPlayerViews, whose loader reads from filePath.
    			NoteManager.getInstance().copyFromUri(context, uri, filePath);
    		}
    		else
    		{
    			// Without the Uri flag, the extra is used directly as the path.
    			filePath = handledIntent.getStringExtra("FILE_NAME_OR_PATH");
    		}
    		createPlayerViews();
		}
		
	}
	
	/**
	 * Builds the NoteView and an AudioRecordView bound to it, wires the playback callbacks, and
	 * then starts loading. The views are added to the container later, in buildControlPanel.
	 */
	private void createPlayerViews()
	{
		playerView = new NoteView(context, width, height);
        FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        playerView.setLayoutParams(playerLayoutParams);
        playerView.setVisibility(View.VISIBLE);
        playerView.setBackgroundColor(Color.TRANSPARENT);
        
        playbackView = new AudioRecordView(context, playerView);
        // The playback view stays invisible, even after it is added to the container.
        playbackView.setVisibility(View.INVISIBLE);
        // Progress messages from the playback view go to progressHandler, which converts them to
        // lecture-wide time.
        playbackView.setProgressChangedHandler(progressHandler);
        
        playbackView.setOnMediaStateChangeListener(new AudioRecordView.OnMediaStateChangeListener()
        {
			@Override
			public void onMediaStateChanged(PlayerState newState)
			{
				// Any media state change closes the wait dialog that the seek actions open.
				if(waitDialog != null)
				{
					waitDialog.dismiss();
				}
			}
        });
        
        playbackView.setOnMediaCompleteListener(new AudioRecordView.OnMediaCompleteListener()
        {
			@Override
			public void onMediaComplete()
			{
				// continue with the next page, or rewind to the start after the last one
				if(playerView.getCurrentNote().getPageCount() > playerView.getCurrentNote().getCurrentIndex() + 1)
				{
					// Refresh-on-load is turned off, the page at the note's current index is
					// loaded, and the player restarts with seeking set. The seek actions use the
					// same start sequence.
					playerView.setRefreshOnLoad(false);
					playerView.getCurrentNote().getPage(playerView.getCurrentNote().getCurrentIndex()).load();
					playbackView.seeking = true;
					playbackView.startPlayer();
				}
				else
				{
					// After the last page, the view returns to page 0 and the control panel is
					// reset to zero progress.
					playerView.openPage(0, true);
					controlPanel.reset();
					controlPanel.setProgress(0);
				}
			}
        });
        // loadLecture swaps the note into playerView and configures playbackView, so both must
        // already exist here.
        loadLecture();
	}
	
	/**
	 * Does the file and note work off the UI thread. Success ends in buildControlPanel; every
	 * failure ends in a dialog whose button finishes the activity.
	 */
	private void loadLecture()
	{
		Thread loadThread = new Thread(new Runnable()
		{

			@Override
			public void run() 
			{
				NoteDocument note = null;
				
				isPlayerApp = getIntent().getBooleanExtra("IS_PLAYER_APP", false);
				boolean pass = false;
				
				if(isPlayerApp)
				{
					// A pack index of -1 means no pack is selected, so the note is looked up in
					// the database's top-level list; otherwise it is looked up inside that pack.
					int index = getIntent().getIntExtra("CURRENTNOTEINDEX", -99);
					int packIndex = getIntent().getIntExtra("SELECTED_PACK_INDEX", -1);
					try 
					{
						note = packIndex == -1
								?NoteDatabase.getInstance().getNote(index)
								:NoteDatabase.getInstance().getPack(packIndex).getNote(index);
						// A null note and a JSONException both give the invalid-lecture message
						// filled with "LEC".
						if(note != null)
						{
							fileName = note.getNoteIdString();
						}
						else
						{
							errorMessage = getString(ResourceIdsSecondary.resIdInvalidLecture, "LEC");
						}
					}
					catch (JSONException e) 
					{
						errorMessage = getString(ResourceIdsSecondary.resIdInvalidLecture, "LEC");
					}
				}
				else
				{
					// PLAYER storage mode is set before extracting; onDestroy sets it back to
					// DEFAULT.
					AppStorage.setMode(StorageMode.PLAYER);
					// The default extraction is tried first. If it reports WRONG_PASS, the secure
					// extraction runs, and pass records this so that a note without text is
					// refused below.
					ResultCode result = NoteManager.getInstance().extractDefault(filePath);
					if(result == ResultCode.WRONG_PASS)
					{
						result = NoteManager.getInstance().extractSecure(filePath);
						pass = true;
					}
					if(result == ResultCode.OK)
					{
						File[] files = AppStorage.getNotesRoot().listFiles();
						// Only when the notes root holds exactly one entry is it taken as the
						// lecture; zero or several entries leave note null and lead to the error
						// dialog.
						if(files.length == 1)
						{
							fileName = files[0].getName();
							try 
							{
								note = new NoteDocument(fileName);
							} 
							catch (JSONException e) 
							{
								errorMessage = getString(ResourceIdsSecondary.resIdInvalidLecture, "LEC");
							}
						}
					}
					else
					{
						// Only these three codes set a message; any other code leaves errorMessage
						// as it was.
						switch(result)
						{
						case JSON_ERROR: errorMessage = getString(ResourceIdsSecondary.resIdInvalidLecture, "LEC"); break;
						case NOT_ENOUGH_SPACE: errorMessage = getString(ResourceIdsSecondary.resIdNotEnoughSpace); break;
						case WRONG_PASS: errorMessage = getString(ResourceIdsSecondary.resIdNotPermitted, "LEC"); break;
						default: break;
						}
					}
					// Temp files are cleared whether extraction succeeded or not.
					AppStorage.clearTempFiles();
				}
				if(note != null)
				{
					Calendar cal = Calendar.getInstance();
					// Calendar months start at 0, so March gives 3. No zero padding is added, so
					// the fifth of March yields a year followed by "/3/5".
					String today = "" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
					// A lecture opened through the secure extraction that has no text is refused
					// with the play-not-allowed message.
					if(pass && !note.hasAnyText())
					{
						progressDialog.dismiss();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								new AlertDialog.Builder(
											new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
											.setTitle("Warning")
								            .setMessage(getString(ResourceIdsSecondary.resIdPlayNotAllowed, "LEC"))
								            .setPositiveButton("OK", new DialogInterface.OnClickListener()
								            {
												@Override
												public void onClick(DialogInterface dialog,	int which)
												{
													finish();
												}
								            })
								            .show();
							}
						});
					}
					// playable when the device serial matches or the lecture has not expired yet
					else if(DeviceStorage.hasSerial(note.getText(true))
							|| note.isBeforeLastDate(today))
					{
						playerView.swapNoteManager(note);
						int pageCount = note.getPageCount();
						noteDurations = new long[pageCount];
						noteStarts = new long[pageCount];
						totalDuration = 0;
						// Builds the timeline tables. With page times 30000, 45000 and 20000 ms,
						// noteStarts becomes 0, 30000, 75000 and totalDuration becomes 95000.
						for(int i = 0; i < pageCount; i++)
						{
							noteStarts[i] = totalDuration;
							noteDurations[i] = note.getPageTime(i);
							totalDuration += noteDurations[i];
						}
						
						// The current page is loaded and the note's audio format is passed to the
						// playback view before the control panel is built.
						playerView.setZoomMode(true);
						playerView.getCurrentNote().getPage(playerView.getCurrentNote().getCurrentIndex()).load();
						
						playbackView.setRecordSettingData(playerView.getCurrentNote().getAudioFormat());
						
						buildControlPanel();
					}
					else
					{
						progressDialog.dismiss();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								new AlertDialog.Builder(
											new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
											.setTitle("Warning")
								            .setMessage(getString(ResourceIdsSecondary.resIdExpired, "LEC"))
								            .setPositiveButton("OK", new DialogInterface.OnClickListener()
								            {
												@Override
												public void onClick(DialogInterface dialog,	int which)
												{
													finish();
												}
								            })
								            .show();
							}
						});
					}
				}
				else
				{
					// No note was produced, so errorMessage is shown and the activity closes when
					// the user confirms.
					progressDialog.dismiss();
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							new AlertDialog.Builder(
										new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
										.setTitle(ResourceIdsSecondary.resIdErrorTitle)
										.setMessage(errorMessage)
							            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
							            {
											@Override
											public void onClick(DialogInterface dialog,	int which)
											{
												finish();
											}
							            })
							            .show();
						}
					});
				}
			}
		});
		loadThread.start();
	}
	
	/**
	 * Turns the playback position into lecture-wide time. It sums the durations of the pages
	 * before the current index and adds playerView.getCurrentPosition(). With page times 30000 and
	 * 45000, index 2 and position 5000, the progress is 80000. In any state other than playing or
	 * paused, the progress is set to 0.
	 */
	Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	if(playbackView.playState == PLAYING
        	   || playbackView.playState == PLAY_PAUSE)
        	{
        		long currentPage = playerView.getCurrentPosition();
        		long currentTime = 0;
        		int currentNoteIndex = playerView.getCurrentNote().getCurrentIndex();
        		for(int i = 0; i < currentNoteIndex; i++)
        		{
        			currentTime += noteDurations[i];
        		}
        		controlPanel.setProgress(currentTime + currentPage);
        	}
        	else
        	{
        		controlPanel.setProgress(0);
        	}
        }
    };
    
    /**
     * Called from the loader thread. It creates the panel sized to totalDuration, wires the
     * actions and tap handling, and posts the view attachment to the UI thread.
     */
    private void buildControlPanel()
    {
    	controlPanel = new ControlPanel(context, totalDuration);
    	controlPanel.setOnPlayerActionChangedListener(new OnPlayerActionChangedListener()
    	{
			@Override
			public void onPlayerActionChanged(PlayerAction action, Object value)
			{
				// The position is read before any stopAndReset below, so REW and FF measure from
				// where playback actually was.
				final long currentTime = playbackView.getCurrentPlayTime();
				switch(action)
				{
				case SKIP_START:
						playbackView.stopAndReset();
						break;
				case SKIP_END:
						// value carries the target global time as text. The seek runs on a new
						// thread while the wait dialog shows, and the dialog closes on the next
						// media state change.
						waitDialog.show();
						new Thread(new Runnable()
						{
							@Override
							public void run() 
							{
								int currentIndex = playerView.getCurrentNote().getCurrentIndex();
								int pageCount = playerView.getCurrentNote().getPageCount();
								long newTime = Long.parseLong(value.toString());
								// the very end of the lecture falls on the last page
								int newIndex = pageCount - 1, newGlobalTime = 0;
								// find the page that contains the target time
								for(int i = 0; i < pageCount; i++)
								{
									newGlobalTime += noteDurations[i];
									// The test is strict, so a time exactly on a page boundary
									// belongs to the next page. With page times 30000, 45000 and
									// 20000, a target of 30000 passes 30000, stops at 75000, and
									// selects page 1.
									if(newGlobalTime > newTime)
									{
										newIndex = i;
										break;
									}
								}
								if(newIndex != currentIndex)
								{
									playerView.openPage(newIndex, false);
									playerView.getCurrentNote().getPage(playerView.getCurrentNote().getCurrentIndex()).load();
								}
								// The offset inside the page is the target minus the page's start,
								// where the start is the running sum minus that page's duration. A
								// target of 50000 on page 1 gives 50000 - (75000 - 45000) = 20000.
								playbackView.setSeekToTime(newTime - (newGlobalTime - noteDurations[newIndex]));
								playbackView.seeking = true;
								playbackView.startPlayer();
								runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										// ControlPanel is a view, so its refresh is posted to the
										// UI thread.
										controlPanel.refresh();
									}
								});
							}
						}).start();
						break;
				case HOME:
						finish();
						break;
				case REW: 
						playbackView.stopAndReset();
						waitDialog.show();
						new Thread(new Runnable()
						{
							@Override
							public void run() 
							{
								int currentIndex = playerView.getCurrentNote().getCurrentIndex();
								int pageCount = playerView.getCurrentNote().getPageCount();
								// Rewinds one minute from the global position, floored at 0. A
								// position of 20000 ms into a page starting at 30000 gives 50000 -
								// 60000, so the target is 0 on page 0.
								long newTime = Math.max(0, noteStarts[currentIndex] + currentTime - 60000);
								int newIndex = 0, newGlobalTime = 0;
								// find the page that contains the target time
								for(int i = 0; i < pageCount; i++)
								{
									newGlobalTime += noteDurations[i];
									if(newGlobalTime > newTime)
									{
										newIndex = i;
										break;
									}
								}
								if(newIndex != currentIndex)
								{
									playerView.openPage(newIndex, false);
									playerView.getCurrentNote().getPage(playerView.getCurrentNote().getCurrentIndex()).load();
								}
								playbackView.setSeekToTime(newTime - (newGlobalTime - noteDurations[newIndex]));
								playbackView.seeking = true;
								playbackView.startPlayer();
								runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										controlPanel.refresh();
									}
								});
							}
						}).start();
						break;
				case PLAY: 
						// PLAY starts from a stopped state or resumes from a pause; any other
						// state is ignored.
						if(playbackView.playState == PLAY_STOP)
						{
							playbackView.seeking = true;
			            	playbackView.startPlayer();
						}
						else if(playbackView.playState == PLAY_PAUSE)
            			{
            				playbackView.resumePlayback();
            			}
						break;
				case PAUSE: 
						// PAUSE acts only while playing.
						if(playbackView.playState == PLAYING)
            			{
            				playbackView.pausePlayback();
            			}
						break;
				case FF: 
						playbackView.stopAndReset();
						waitDialog.show();
						new Thread(new Runnable()
						{
							@Override
							public void run() 
							{
								int currentIndex = playerView.getCurrentNote().getCurrentIndex();
								int pageCount = playerView.getCurrentNote().getPageCount();
								// Moves one minute forward, capped 100 ms before the end. A target
								// equal to totalDuration would never satisfy the strict search
								// below, and the page would fall back to 0; the cap keeps it in
								// the last page, so 95000 becomes 94900 on page 2.
								long newTime = Math.min(totalDuration - 100, noteStarts[currentIndex] + currentTime + 60000);
								int newIndex = 0, newGlobalTime = 0;
								// find the page that contains the target time
								for(int i = 0; i < pageCount; i++)
								{
									newGlobalTime += noteDurations[i];
									if(newGlobalTime > newTime)
									{
										newIndex = i;
										break;
									}
								}
								if(newIndex != currentIndex)
								{
									playerView.openPage(newIndex, false);
									playerView.getCurrentNote().getPage(playerView.getCurrentNote().getCurrentIndex()).load();
								}
								playbackView.setSeekToTime(newTime - (newGlobalTime - noteDurations[newIndex]));
								playbackView.seeking = true;
								playbackView.startPlayer();
								runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										controlPanel.refresh();
									}
								});
							}
						}).start();
						break;
				case STOP: 
						// Stopping during play or pause returns to page 0 and zero progress, the
						// same reset used at the end of the lecture.
						if(playbackView.playState == PLAYING 
							|| playbackView.playState == PLAY_PAUSE)
			            {
							playbackView.stopPlayback();
							playerView.openPage(0, true);
							controlPanel.reset();
        					controlPanel.setProgress(0);
			            }
						else if(playbackView.playState == REC_STOP)
						{
							int p = 1;
						}
						
						break;
				default: break;
				}
			}
		});
    	// Records where a touch goes down. On release within the tap timeout, with less than 20 px
    	// of movement on both axes, it toggles the control panel.
    	playerView.setOnTouchListener(new View.OnTouchListener()
		{
			int downX = 0;
			int downY = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					downX = (int)event.getX();
					downY = (int)event.getY();
				}
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(event.getEventTime() - event.getDownTime() <= ViewConfiguration.getTapTimeout())
                    {
                        int deltaX = Math.abs(downX - (int)event.getX());
                        int deltaY = Math.abs(downY - (int)event.getY());
                        // a short tap toggles the control panel
                        if(deltaX < 20 && deltaY < 20)
                        {
                        	if(controlPanel.isShown())
                        	{
                        		controlPanel.setVisibility(View.INVISIBLE);
                        	}
                        	else
                        	{
                        		controlPanel.setVisibility(View.VISIBLE);
                        	}
                        }
                    }
                }
				// Returning false leaves the event unconsumed, so the NoteView's own touch
				// handling still runs.
				return false;
			}
		});
    	// The views are added in this order, and FrameLayout draws later children on top, so the
    	// control panel sits above the page view. The loading dialog closes once all three are
    	// attached.
    	runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				container.addView(playerView);
				container.addView(playbackView);
				container.addView(controlPanel);
				progressDialog.dismiss();
			}
		});
    }

	@Override
    protected void onDestroy()
    {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
        // playbackView is null when no views were built, for example after a download error.
        if(playbackView != null)
        {
        	playbackView.deleteTempFile();
        }
        // Only the non-player-app route sets PLAYER storage mode, so only that route clears the
        // player temp data and restores DEFAULT.
        if(!isPlayerApp)
        {
	        if(!AppStorage.isDefaultMode())
	        {
	        	AppStorage.clearTempPlayer();
	        	AppStorage.setMode(StorageMode.DEFAULT);
	        }
        }
    }

    @Override
    protected void onPause()
    {
        // Leaving the screen during play or pause stops playback and resets to page 0 and zero
        // progress, so playback starts from the beginning when the user returns.
        if(playbackView != null
        	&& (playbackView.playState == PLAYING || playbackView.playState == PLAY_PAUSE))
        {
            playbackView.stopPlayback();
            playerView.openPage(0, true);
            controlPanel.reset();
            controlPanel.setProgress(0);
        }
        
        super.onPause();
    }
    

}
