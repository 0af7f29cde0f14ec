/*
 * Runs the app's launch sequence. After it builds a full-screen background, it asks the app update
 * service about updates and requests the permissions still missing for the SDK level. It then
 * moves old external data into the app's files dir and reads the launching intent. A
 * download-and-play intent is handed to PlayerActivity. Otherwise a worker thread copies template
 * assets and migrates the note database when the saved version code differs, and a Handler message
 * shows the login dialog, whose success downloads notices and opens MainBoardActivity. The
 * exitRequested flag makes onDestroy end the process whenever startup is abandoned.
 */
package com.tormelor.edulecture;

import app.velsazo.VelsaZoManager;
import app.velsazo.VelsaZoView;
import app.image.DeviceStorage;
import app.importer.Downloader;
import app.login.LoginDialog;
import app.note.BitmapCache;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NoteItem;
import app.note.NotePack;
import app.note.NotePreferences;
import R.PenStore;
import app.res.ActivityStack;
import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.storage.AppStorage;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import androidx.documentfile.provider.DocumentFile;
import app.util.ScreenUtils;
import app.util.ServerAddress;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;

public class EduLectureActivity extends Activity
{
	/**
	 * Set in handleIntent before checkVersion starts its worker thread, which reads it there and
	 * in migrateDatabase, so handleIntent must run first.
	 */
	private NoteDatabase noteDatabase;

	/**
	 * One request code both gates checkPermissions and matches the answer in
	 * onRequestPermissionsResult.
	 */
	private final int permissionRequestCode = 9001;
	/**
	 * Message code that tells the handler to show the login dialog; checkVersion sends it from its
	 * worker thread or with a one-second delay.
	 */
	private final int loadMessageWhat = 1000;
	/**
	 * The login listener sets this before it dismisses the dialog, and the dismiss listener reads
	 * it to choose between fetching notices and finishing; showLogin resets it to false each time.
	 */
	private boolean loggedIn = false;
	/**
	 * When true, onDestroy calls System.exit(0), so each path that abandons startup sets it before
	 * finish().
	 */
	private boolean exitRequested = false;
	private FrameLayout rootLayout;
	private ImageView backgroundView;
	/**
	 * Cleared before the asset copy and set by any IOException in copyAssetDir or copyAssetFile;
	 * checkVersion records DOT_ASSET_VER only if it stays false.
	 */
	private boolean assetCopyFailed = false;

	/**
	 * Chosen from the intent in handleIntent; empty for launcher or history starts, and forwarded
	 * to PlayerActivity or MainBoardActivity.
	 */
	private String extTask = "";
	private String noteId = "";
	private int pageNo = 0;
	private String downloadLink = "";
	/**
	 * -999 means no velsazo id. The same value is the default when the extra is absent.
	 */
	private int velsazoId = -999;
	private String userId;
	/**
	 * Registration view laid over the root layout; a non-null value means it is open, which
	 * changes what back and login dismissal do.
	 */
	private VelsaZoView webView = null;
	/**
	 * Built on the UI thread in field initialisation, so showLogin runs there even when
	 * checkVersion's worker thread sends the message.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == loadMessageWhat)
				showLogin();
		}
	};

	/**
	 * Initialises storage paths and the database, then picks the task from the launch intent.
	 * Example: ACTION_VIEW with EXT_TASK "DOWNLOAD_AND_PLAY" goes to PlayerActivity and finishes
	 * without a version check; ACTION_EDIT sets OPEN_FROM_FUNNY_LANG and goes on to checkVersion.
	 */
	private void handleIntent()
	{
		// Data path
		AppStorage.init(this);
		AppStorage.setMode(AppStorage.StorageMode.DEFAULT);

		DeviceStorage.init(this);

		// Init database
		noteDatabase = NoteDatabase.getInstance();
		// The count is discarded here; migrateDatabase asks for it again to loop over the items.
		noteDatabase.getItemCount();

		// Check intent
		Intent intent = getIntent();
		noteId = intent.getStringExtra("NOTE_ID");
		pageNo = intent.getIntExtra("PAGE_NO", 0);
		downloadLink = "";
		// Reset before the branches so each run starts from defaults rather than values left by an
		// earlier intent.
		velsazoId = -999;
		extTask = "";
		// A launcher start or a relaunch from recent tasks ignores extras the intent may still
		// carry, so an old external task is not replayed.
		if (Intent.ACTION_MAIN.equals(intent.getAction()) || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0)
		{
			extTask = "";
		}
		else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.hasExtra("EXT_TASK"))
		{
			extTask = intent.getStringExtra("EXT_TASK");
			downloadLink = intent.getStringExtra("FILE_DOWNLOAD_LINK");
			velsazoId = intent.getIntExtra("FILE_VELSAZO_ID", -999);
		}
		else if (Intent.ACTION_EDIT.equals(intent.getAction()))
		{
			extTask = "OPEN_FROM_FUNNY_LANG";
		}
		else
			extTask = "";

		if ("DOWNLOAD_AND_PLAY".equals(extTask))
		{
			Intent myintent = new Intent(this, PlayerActivity.class);
			myintent.putExtra("EXT_TASK", extTask);
			myintent.putExtra("FILE_DOWNLOAD_LINK", downloadLink);
			myintent.putExtra("FILE_VELSAZO_ID", velsazoId);
			myintent.putExtra("USER_ID", intent.getStringExtra("USER_ID"));
			startActivity(myintent);
			finish();
		}
		else
			checkVersion();

		// Clear intent
		if (intent.getExtras() != null)
			intent.getExtras().clear();
		// Rewriting the action to ACTION_MAIN makes a later run of handleIntent on this intent
		// take the first branch and leave extTask empty.
		intent.setAction(Intent.ACTION_MAIN);
		setIntent(intent);
	}

	/**
	 * Loads both template sets, then builds the login dialog, prefilled only when the intent
	 * carries a non-empty USER_ID and USER_PWD. The action listener sets loggedIn and then
	 * dismisses the dialog, and the dismiss listener acts on loggedIn, so the flag is always
	 * decided before dismissal is handled.
	 */
	private void showLogin()
	{
		VelsaZoManager.getInstance().loadPgTemplates(this);
		VelsaZoManager.getInstance().loadNoteTemplates(this);

		LoginDialog loginDialog = null;

		// Login
		Intent intent = getIntent();
		String loginId = intent.getStringExtra("USER_ID");
		String loginPwd = intent.getStringExtra("USER_PWD");

		if (loginId != null && !loginId.isEmpty() && loginPwd != null && !loginPwd.isEmpty())
			loginDialog = new LoginDialog(this, loginId, loginPwd);
		else
			loginDialog = new LoginDialog(this);

		loggedIn = false;
		loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Each outcome of the notices download ends in openMainBoard; only a changed file
				// also sets NEW_NOTICE and resets its alert count in HOME_SETTING.
				if(loggedIn){
					String url = ServerAddress.of("https://www.notes.example/data/Lecture/Notices.xml");
					Downloader.getInstance().download(url, DeviceStorage.noticesFile.getAbsolutePath(), new Downloader.DownloadListener()
					{
						@Override
						public void onFailed()
						{
							openMainBoard();
						}

						@Override
						public void onUpToDate()
						{
							openMainBoard();
						}

						@Override
						public void onUpdated()
						{
							SharedPreferences settingsPref = getSharedPreferences("HOME_SETTING", 0);
							SharedPreferences.Editor pEdit = settingsPref.edit();

							pEdit.putBoolean("NEW_NOTICE", true);
							pEdit.putInt("NEW_NOTICE_ALERT_SHOW", 0);
							pEdit.commit();

							openMainBoard();
						}
					});
				}
				else if (webView == null)
				{
					// A cancel with no registration view open ends the app; after REGISTER the
					// view is open, so the user stays on it instead.
					exitRequested = true;
					finish();
				}
			}
		});

		// Add listener
		final LoginDialog loginFinal = loginDialog;
		loginDialog.setListener(new LoginDialog.LoginListener()
		{
			@Override
			public void onAction(LoginDialog.LoginAction action, String id)
			{
				if (action == LoginDialog.LoginAction.OK)
				{
					loggedIn = true;
					userId = id;
				}
				else if (action == LoginDialog.LoginAction.REGISTER)
				{
					// Open url
					loggedIn = false;

					// The view is created once and reused; both of its callbacks go through
					// dismissLogin, which reopens the login dialog for REGISTER mode.
					if (webView == null)
					{
						webView = new VelsaZoView(EduLectureActivity.this, VelsaZoView.VelsaZoMode.REGISTER, "");
						webView.setOnRegisterActionListener(new VelsaZoView.RegisterActionListener()
						{
							@Override
							public void onClose()
							{
								dismissLogin();
							}

							@Override
							public void onRegistered(String id)
							{
								// Save login id
								SharedPreferences lastSettingPref = getSharedPreferences("LOGIN_SETTING", 0);
								SharedPreferences.Editor lastSettingPrefEditor = lastSettingPref.edit();

								// After registering, only the id is kept: auto-login and password
								// saving are turned off and stored password data removed, so the
								// next login asks for the password.
								lastSettingPrefEditor.putBoolean("AUTO_LOGIN", false);
								lastSettingPrefEditor.putBoolean("SAVE_ID", true);
								lastSettingPrefEditor.putBoolean("SAVE_PWD", false);
								lastSettingPrefEditor.putString("USER_ID", id);
								lastSettingPrefEditor.remove("USER_PWD");
								lastSettingPrefEditor.remove("IS_ENC");
								lastSettingPrefEditor.commit();

								dismissLogin();
							}
						});
					}

					rootLayout.addView(webView);
				}
				else
				{
					loggedIn = false;
				}

				// Dismiss login dialog
				loginFinal.dismiss();
			}
		});

		loginDialog.show();
	}

	/**
	 * Forwards the intent fields and the logged-in userId to MainBoardActivity, then finishes
	 * without setting exitRequested, so the process keeps running.
	 */
	private void openMainBoard()
	{
		Intent myintent = new Intent(this, MainBoardActivity.class);
		myintent.putExtra("FILE_DOWNLOAD_LINK", downloadLink);
		myintent.putExtra("FILE_VELSAZO_ID", velsazoId);
		myintent.putExtra("EXT_TASK", extTask);
		myintent.putExtra("NOTE_ID", noteId);
		myintent.putExtra("PAGE_NO", pageNo);
		myintent.putExtra("USER_ID", userId);
		startActivity(myintent);
		finish();
	}

	/**
	 * Runs on checkVersion's worker thread. With free space above DeviceStorage.cacheLimit it
	 * raises every note at version 3 or below, standalone or inside a pack, to version 4 and
	 * writes its JSON. A note with an address range gets the range reset and a new UUID, stored
	 * back in its pack or database item. With too little space it shows the storage alert and
	 * returns false.
	 */
	private boolean migrateDatabase()
	{
		boolean result = true;
		if (DeviceStorage.getFreeSpace() > DeviceStorage.cacheLimit)
		{
			boolean failed = false;
			int numItems = noteDatabase.getItemCount();
			for (int i = 0; i < numItems; i++)
			{
				if (noteDatabase.getItemType(i) == NoteItem.ItemType.PACK)
				{
					try
					{
						NotePack pack = noteDatabase.getPack(i);
						int numNotes = pack.size();
						if (numNotes > 0)
						{
							boolean packChanged = false;

							for (int j = 0; j < numNotes; j++)
							{
								NoteDocument note = pack.getNote(j);
								int dbVer = note.getDbVersion();
								// Notes already at version 4 or above are left untouched.
								if (dbVer <= 3)
								{
									// Update db version
									note.setDbVersion(4);

									// Check sdk version
									int sdkLevel = Build.VERSION.SDK_INT;
									// On SDK 29 and above, a text equal to "unknown" (any case)
									// under the false flag becomes the device serial.
									if (sdkLevel >= 29)
									{
										// Replace "unknown" text
										if (note.hasText(false))
										{
											String tStr = note.getText(false);
											if (tStr.equalsIgnoreCase("unknown"))
												note.setText(DeviceStorage.getSerial(), false);
										}
									}

									// A note with an address range gets a new id, and the pack
									// entry is pointed at it; the text under the true flag is
									// checked only when there is no range.
									if (note.hasAddressRange())
									{
										note.resetAddressRange();
										UUID noteId = note.regenerateId();
										pack.setNoteUuid(j, noteId);

										packChanged = true;
									}
									else if (sdkLevel >= 29)
									{
										if (note.hasText(true))
										{
											String tStr = note.getText(true);
											if (tStr.equalsIgnoreCase("unknown"))
												note.setText(DeviceStorage.getSerial(), true);
										}
									}

									// Write JSON
									note.writeJson();
								}
							}

							// The pack is saved only when some note id changed; notes whose text
							// alone changed were already written by writeJson.
							if (packChanged)
								pack.save();
						}
					}
					catch (JSONException e)
					{
						// The failure is recorded and the loop goes on, so one bad item does not
						// stop the others from migrating.
						failed = true;
						e.printStackTrace();
					}
					catch (IOException e)
					{
						failed = true;
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						NoteDocument note = noteDatabase.getNote(i);
						int dbVer = note.getDbVersion();
						if (dbVer <= 3)
						{
							// Update db version
							note.setDbVersion(4);

							// Check sdk version
							int sdkLevel = Build.VERSION.SDK_INT;
							if (sdkLevel >= 29)
							{
								// Replace "unknown" text
								if (note.hasText(false))
								{
									String tStr = note.getText(false);
									if (tStr.equalsIgnoreCase("unknown"))
										note.setText(DeviceStorage.getSerial(), false);
								}
							}

							if (note.hasAddressRange())
							{
								// Reset dot address range
								note.resetAddressRange();

								// Regenerate note id
								UUID noteId = note.regenerateId();
								// The database entry gets the regenerated id. It is written to
								// disk by the save at the end, even if an item failed.
								noteDatabase.setItemId(i, noteId);
							}
							else if (sdkLevel >= 29)
							{
								if (note.hasText(true))
								{
									String tStr = note.getText(true);
									if (tStr.equalsIgnoreCase("unknown"))
										note.setText(DeviceStorage.getSerial(), true);
								}
							}

							// Write JSON
							note.writeJson();
						}
					}
					catch (JSONException e)
					{
						failed = true;
						e.printStackTrace();
					}
					catch (IOException e)
					{
						failed = true;
						e.printStackTrace();
					}
				}
			}

			// Update database version
			try
			{
				// The database version is raised only when no item threw, yet the database is
				// saved in both cases so changed item ids are kept.
				if (!failed)
					noteDatabase.setDbVersion(4);
				noteDatabase.save();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Posted to the UI thread because this method runs on checkVersion's worker thread and
			// dialogs need the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Open alert dialog
					new AlertDialog.Builder(new ContextThemeWrapper(EduLectureActivity.this, android.R.style.Theme_Holo_Light_Dialog)).setTitle(ResourceIdsSecondary.storageAlertTitle).setCancelable(false).setMessage(ResourceIdsSecondary.storageAlertMessage).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Save preference
							SharedPreferences settingsPref = getSharedPreferences("HOME_SETTING", 0);
							SharedPreferences.Editor pEdit = settingsPref.edit();
							// Resetting VERSION_CODE to 0 makes the next launch see a mismatch and
							// repeat the asset copy and migration.
							pEdit.putInt("VERSION_CODE", 0);
							pEdit.commit();

							// Finish app
							exitRequested = true;
							finish();
						}
					}).show();
				}
			});

			result = false;
		}

		return result;
	}

	/**
	 * Moves data from the old folder named after the package on external storage into DataRoot
	 * under the app's files dir. A rename is tried only when DataRoot is missing and the old
	 * folder has entries. Example: DataRoot missing and the old folder holding 3 files, a rename
	 * returning false sends startup to copyDataAndStart; otherwise handleIntent runs after a 100
	 * ms pause.
	 */
	private void checkDataAndStart()
	{
		File oldDataPath = new File(Environment.getExternalStorageDirectory(), getPackageName());
		File newDataPath = new File(getExternalFilesDir(null), "DataRoot");

		boolean success = true;
		if (!newDataPath.exists())
		{
			if (oldDataPath.exists())
			{
				File[] oldDataList = oldDataPath.listFiles();
				if (oldDataList != null && oldDataList.length > 0)
				{
					success = oldDataPath.renameTo(newDataPath);
				}
			}
		}

		if (success)
		{
			// Wait for a while
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			handleIntent();
		}
		else
			copyDataAndStart();
	}

	/**
	 * Queries the app update service asynchronously. Both success and failure end in
	 * checkPermissions, so startup goes on when the query fails.
	 */
	private void checkForUpdate()
	{
		Task<AppUpdateInfo> task = AppUpdateManagerFactory.create(getApplicationContext()).getAppUpdateInfo();
		task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
		{
			@Override
			public void onSuccess(AppUpdateInfo o)
			{
				handleUpdate(o);
			}

			private void handleUpdate(AppUpdateInfo updateInfo)
			{
				// Only a reported availability of 2 brings up the dialog; any other value goes
				// straight to the permission check.
				if (updateInfo.updateAvailability() == 2)
				{
					// Show alert
					new AlertDialog.Builder(new ContextThemeWrapper(EduLectureActivity.this, android.R.style.Theme_Holo_Light_Dialog)).setTitle(ResourceIdsSecondary.updateAlertTitle).setMessage(ResourceIdsSecondary.updateAlertMessage).setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Yes sets exitRequested before opening the store page, so the dismiss
							// listener skips the permission check and onDestroy ends the process.
							exitRequested = true;
							finish();

							// Open store
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
						}
					}).setNegativeButton("No", null).setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							if (!exitRequested)
								checkPermissions(permissionRequestCode);
						}
					}).show();
				}
				else
					checkPermissions(permissionRequestCode);
			}
		});
		task.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				checkPermissions(permissionRequestCode);
			}
		});
	}

	/**
	 * Collects only the permissions still missing: storage write and read below SDK 30, and phone
	 * state on SDK 26 to 28. Example: on SDK 27 with nothing granted, three are requested; on SDK
	 * 30 the list stays empty, so checkDataAndStart runs at once.
	 */
	private void checkPermissions(int requestCode)
	{
		// Request permissions
		if (requestCode == permissionRequestCode)
		{
			int sdkLevel = Build.VERSION.SDK_INT;
			ArrayList<String> permissions = new ArrayList<String>();
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				if (sdkLevel < 30)
				{
					// Add permissions
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}

			if (sdkLevel >= 26 && sdkLevel < 29)
			{
				if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
					permissions.add(Manifest.permission.READ_PHONE_STATE);
			}

			if (!permissions.isEmpty())
			{
				String[] permissionArr = new String[permissions.size()];
				permissions.toArray(permissionArr);

				requestPermissions(permissionArr, permissionRequestCode);
			}
			else
				checkDataAndStart();
		}
	}

	/**
	 * Compares the saved VERSION_CODE with the installed version code. On a match, login is shown
	 * after one second. On a mismatch, a worker thread behind a non-cancelable spinner saves the
	 * new code, copies template assets when DOT_ASSET_VER is not 2, and migrates when the database
	 * version is not 4. A false result from migrateDatabase restores the old code and sends no
	 * message, leaving the storage alert as the only way on.
	 */
	private void checkVersion()
	{
		SharedPreferences settingsPref = getSharedPreferences("HOME_SETTING", 0);
		int prefVersionCode = settingsPref.getInt("VERSION_CODE", 0);
		int dotAssetVer = settingsPref.getInt("DOT_ASSET_VER", 0);
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (prefVersionCode != packageInfo.versionCode)
			{
				// Show progress dialog
				ProgressDialog sProgressDialog = new ProgressDialog(this);
				sProgressDialog.setMessage(getString(ResourceIdsSecondary.progressMessage));
				sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				sProgressDialog.setCancelable(false);
				sProgressDialog.show();

				// Save preference
				final PackageInfo finalPackageInfo = packageInfo;
				new Thread(new Runnable()
				{
					public void run()
					{
						SharedPreferences.Editor pEdit = settingsPref.edit();
						pEdit.putInt("VERSION_CODE", finalPackageInfo.versionCode);
						pEdit.commit();

						// Copy assets
						if (dotAssetVer != 2)
						{
							assetCopyFailed = false;
							copyAssetDir("omni_dot_template");
							// DOT_ASSET_VER becomes 2 only after a copy without IOException;
							// otherwise it keeps its old value, so the next version change copies
							// again.
							if (!assetCopyFailed)
								pEdit.putInt("DOT_ASSET_VER", 2);
							pEdit.commit();
						}

						// Check database version
						boolean migrated = true;
						int dbVer = noteDatabase.getDbVersion();
						if (dbVer != 4)
						{
							migrated = migrateDatabase();
							if (migrated)
								handler.sendEmptyMessage(loadMessageWhat);
							else
							{
								pEdit.putInt("VERSION_CODE", prefVersionCode);
								pEdit.commit();
							}
						}
						else
							handler.sendEmptyMessage(loadMessageWhat);

						// Dismiss progress dialog
						sProgressDialog.dismiss();
					}
				}).start();
			}
			else
				handler.sendEmptyMessageDelayed(loadMessageWhat, 1000);
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Posts the removal to the root layout so it runs on the UI thread. The null check covers a
	 * second call after the view is gone, and only REGISTER mode brings the login dialog back.
	 */
	private void dismissLogin()
	{
		// Close web view
		rootLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (webView == null)
					return;
				VelsaZoView.VelsaZoMode webTask = webView.getWebTask();

				rootLayout.removeView(webView);
				webView.destroy();
				webView = null;

				if (webTask == VelsaZoView.VelsaZoMode.REGISTER)
					showLogin();
			}
		});
	}

	/**
	 * A path whose listing has entries is treated as a folder. Its copy under the external files
	 * dir is deleted, recreated and filled recursively. An empty listing is treated as a file, and
	 * an IOException from opening it is logged and marks the copy as failed.
	 */
	private void copyAssetDir(String path)
	{
		AssetManager assetManager = getAssets();
		String[] files = null;
		try
		{
			files = assetManager.list(path);
			if (files != null && files.length > 0)
			{
				// Check dir
				File assetPath = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator + path);
				if (assetPath.exists())
				{
					// Remove all old files
					AppStorage.deleteRecursively(assetPath);
				}

				// Create new dir
				assetPath.mkdir();

				// Copy files
				for (String file : files)
					copyAssetDir(path + File.separator + file);
			}
			else
			{
				copyAssetFile(path, getExternalFilesDir(null));
			}
		}
		catch (IOException e)
		{
			assetCopyFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Copies one asset to the same relative path under resourceDir in 1 KB chunks. On an
	 * IOException the streams are closed quietly and the shared assetCopyFailed flag is set.
	 */
	private void copyAssetFile(String filename, File resourceDir)
	{
		AssetManager assetManager = getAssets();
		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try
		{
			// Copy file
			newFileName = resourceDir.getAbsolutePath() + File.separator + filename;
			// A listing may name a file deeper down (a/b/c.xml), whose folders are made here.
			new File(newFileName).getParentFile().mkdirs();
			in = assetManager.open(filename);
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			in.close();
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			assetCopyFailed = true;
			e.printStackTrace();
			AppStorage.closeQuietly(in);
			AppStorage.closeQuietly(out);
		}
	}

	/**
	 * Builds a full-screen frame holding a stretched portrait background. rootLayout must exist
	 * before showLogin adds the registration view, and backgroundView before
	 * onConfigurationChanged uses it.
	 */
	private void createViews()
	{
		// Create root
		rootLayout = new FrameLayout(this);
		ViewGroup.MarginLayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		frameParams.setMargins(0, 0, 0, 0);
		rootLayout.setLayoutParams(frameParams);
		setContentView(rootLayout);

		// Create image start
		backgroundView = new ImageView(this);
		FrameLayout.LayoutParams flParamsTmp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		backgroundView.setLayoutParams(flParamsTmp);
		backgroundView.setBackgroundResource(ResourceIdsPrimary.backgroundPortrait);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		rootLayout.addView(backgroundView);
	}

	/**
	 * The copy runs only if the old data is smaller than the free space at the target. An
	 * IOException during the copy removes the partial copy and leads to the storage alert.
	 */
	private void copyDataAndStart()
	{
		// Show progress dialog
		final ProgressDialog sProgressDialog = new ProgressDialog(this);
		sProgressDialog.setMessage(getString(ResourceIdsSecondary.progressMessage));
		sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		sProgressDialog.setCancelable(false);
		sProgressDialog.show();

		// Copy data
		new Thread(new Runnable()
		{
			public void run()
			{
				File oldDataPath = new File(Environment.getExternalStorageDirectory(), getPackageName());
				File newDataPath = new File(getExternalFilesDir(null), "DataRoot");

				// Check space
				boolean success = true;
				long oldDataSize = DeviceStorage.getSize(oldDataPath);
				long freeSpaceSize = newDataPath.getParentFile().getFreeSpace();
				// The copy proceeds only if the old data is strictly smaller than the free space;
				// example: 500 MB of old data with 400 MB free goes straight to the alert.
				if (oldDataSize < freeSpaceSize)
				{
					// Move data
					try
					{
						// The old folder is deleted only after the whole copy returns; a throw
						// deletes DataRoot instead, so a partial copy is not left as data.
						DeviceStorage.copyRecursive(oldDataPath, newDataPath);
						DocumentFile oldDataUri = DocumentFile.fromFile(oldDataPath);
						oldDataUri.delete();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						DocumentFile.fromFile(newDataPath).delete();
						success = false;
					}

					// Close dialog
					sProgressDialog.dismiss();

					// Wait for a while
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// handleIntent builds dialogs and handlers, so it runs on the UI thread.
					if (success)
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							handleIntent();
						}
					});
				}
				else
				{
					// Close dialog
					sProgressDialog.dismiss();

					success = false;
				}

				// Reached both when space was short and when the copy threw; the alert's only
				// button ends the app.
				if (!success)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Open alert dialog
							new AlertDialog.Builder(new ContextThemeWrapper(EduLectureActivity.this, android.R.style.Theme_Holo_Light_Dialog)).setTitle(ResourceIdsSecondary.storageAlertTitle).setCancelable(false).setMessage(ResourceIdsSecondary.storageAlertMessage).setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Finish app
									exitRequested = true;
									finish();
								}
							}).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Back first closes the registration view; only with no view open does it mark exit, so
	 * onDestroy ends the process.
	 */
	@Override
	public void onBackPressed()
	{
		if (webView != null)
			dismissLogin();
		else
		{
			exitRequested = true;
			super.onBackPressed();
		}
	}

	/**
	 * Refreshes the screen metrics and swaps the background for portrait or landscape; any other
	 * orientation value changes nothing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// Init screen size
			ScreenUtils.initDisplayMetrics(this);

			// Set background
			backgroundView.setBackgroundResource(ResourceIdsPrimary.backgroundPortrait);
		}
		else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Init screen size
			ScreenUtils.initDisplayMetrics(this);

			// Set background
			backgroundView.setBackgroundResource(ResourceIdsPrimary.backgroundLandscape);
		}
	}

	/**
	 * Finishes the activities held by ActivityStack, sets a full-screen, hardware-accelerated
	 * window without a title, and initialises shared singletons. It then builds the views and
	 * starts the chain at checkForUpdate. requestWindowFeature has to come before setContentView,
	 * which createViews calls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		exitRequested = false;
		ActivityStack.getInstance().finishAll();

		// Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Init
		ScreenUtils.initWindowMetrics(this);
		ScreenUtils.initDisplayMetrics(this);
		PenStore.getInstanceFrom(this);
		NotePreferences.init(this);
		BitmapCache.init(this);

		// Create views
		createViews();

		// Check for update
		checkForUpdate();
	}

	/**
	 * Ends the whole process only when a path has set exitRequested; finishing through
	 * openMainBoard or the PlayerActivity hand-off leaves it running.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (exitRequested)
			System.exit(0);
	}

	/**
	 * Any denied permission shows a non-cancelable alert whose button ends the app; if all are
	 * granted, startup goes on to checkDataAndStart. An empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == permissionRequestCode && grantResults.length > 0)
		{
			// Check results
			int res = 0;
			if (grantResults.length > 0)
			{
				for (int n : grantResults)
				{
					if (n == PackageManager.PERMISSION_DENIED)
					{
						res = 1;
						break;
					}
				}
			}

			if (res == 0)
			{
				checkDataAndStart();
			}
			else
			{
				// Show alert
				new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog)).setTitle(ResourceIdsSecondary.permissionAlertTitle).setMessage(ResourceIdsSecondary.permissionAlertMessage).setCancelable(false).setPositiveButton(ResourceIdsSecondary.permissionAlertButton, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						// Finish app
						exitRequested = true;
						finish();
					}
				}).show();
			}
		}
	}
}
