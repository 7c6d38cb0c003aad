/*
 * Runs the storage-permission and startup flow shared by activities built on this class, and seeds
 * the dictionary cache from bundled assets. Startup goes from startDictionaryInit through the
 * dictionary load to initIfPermitted, which sets up licensing or billing and fetches remote
 * config. The fetch ends in onDone, which starts notifications and the widget service. When
 * storage permission is missing, callDictionaryInitializerAfterPermissions and
 * callConfigurationLoadedAfterPermissions record which step was skipped, so
 * onRequestPermissionsResult can replay it after a grant. The configuration flags are static and
 * shared by every instance in the process, while request counters and dialogs belong to each
 * activity instance.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingPreferences;
import com.fenlerel.msdict.header.parser.HeaderParseException;
import com.fenlerel.msdict.index.FileRecordCache;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LoadCallback;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseActivity2 extends PurchaseActivity implements MSDictApp.Callback
{
	/**
	 * Reset to false on a fresh start in onCreate; not written anywhere else in this class.
	 */
	protected boolean initialized;
	/**
	 * Permission state seen in onCreate; onResume compares it with the current state to notice a
	 * grant made outside the request dialog.
	 */
	private boolean permissionGrantedOnCreate;
	/**
	 * Set only when the request dialog returns a grant.
	 */
	private boolean permissionGranted;
	/**
	 * Set when the user is sent to the app's system settings page, so that onResume can reopen the
	 * settings dialog if the permission is still missing.
	 */
	private boolean returnedFromSettings;
	/**
	 * True while dictionary initialization waits for the permission; a grant then calls
	 * initIfPermitted(false).
	 */
	private boolean callDictionaryInitializerAfterPermissions;
	/**
	 * Result of the last isRecentPermissionDenial check; checkStoragePermission uses it to choose
	 * the settings dialog over a new request.
	 */
	private boolean showRationale;
	/**
	 * Requests made by this instance: at zero checkStoragePermission asks directly, and a slow
	 * denial after the second request finishes the activity.
	 */
	private int permissionRequestCount;
	/**
	 * Time of the last request in milliseconds, or 0 after a grant; 0 turns the quick-denial check
	 * off.
	 */
	private long lastPermissionRequestTime;
	private Snackbar permissionSnackbar;
	private AlertDialog permissionDialog;

	/**
	 * Static, so it survives recreation of the activity; it is also written to the saved state.
	 */
	private static boolean callConfigurationLoadedAfterPermissions;
	/**
	 * Static and shared by all instances: once any fetch ends, whether it succeeds or fails, later
	 * loadConfigIfNeeded calls skip the fetch unless a reload is requested.
	 */
	private static boolean configurationLoaded;

	private static void closeQuietly( Closeable c )
	{
		// Accepts null so that the failure path of copyAssetFile can close streams that were never
		// opened; errors on close are dropped.
		if( c != null )
		{
			try
			{
				c.close( );
			}
			catch( IOException ignored )
			{
			}
		}
	}

	private void copyAssetFile(String src, String fileName, String output)
	{
		InputStream in = null;
		OutputStream out = null;
		File outFile = null;
		try
		{
			in = getAssets( ).open( src + "/" + fileName );
			// A slash is added when missing, so "a/b" and "a/b/" give the same target file.
			if( !output.endsWith( "/" ) )
			{
				output = output + "/";
			}
			outFile = new File( output + fileName );
			out = new FileOutputStream( outFile );
			// Copies in 64 KiB chunks until read reports no more bytes.
			byte[] buffer = new byte[65535];
			int read;
			while( ( read = in.read( buffer ) ) > 0 )
			{
				out.write( buffer, 0, read );
			}
			in.close( );
			out.close( );
		}
		catch( IOException e )
		{
			// On any I/O error both streams are closed and the partly written target is deleted,
			// so no truncated cache file stays behind; the error is only logged.
			e.printStackTrace( );
			closeQuietly( in );
			closeQuietly( out );
			if( outFile != null )
			{
				outFile.delete( );
			}
		}
	}

	// Copies the dictionary header files from the assets if any dictionary lacks a complete cache.
	private void copyHeadersIfCacheIncomplete()
	{
		// Stops at the first dictionary whose cache is incomplete, and one such dictionary is
		// enough to copy headers for every asset dictionary. With no dictionaries the flag stays
		// true and nothing is copied.
		boolean allComplete = true;
		DictionaryManager dictionaryManager = DictionaryManager.getInstance( this );
		DictionaryInfo[] dictionaries = dictionaryManager.getDictionaries( );
		for( DictionaryInfo dictionaryInfo : dictionaries )
		{
			if( !isCacheComplete( dictionaryInfo.getUrl( ) ) )
			{
				allComplete = false;
				break;
			}
		}
		if( !allComplete )
		{
			copyDictionaryFiles( );
		}
	}

	private void loadConfigIfNeeded()
	{
		// The first call in the process fetches; later calls fetch only when
		// MSDictApp.shouldReloadConfiguration says so.
		if( !configurationLoaded || MSDictApp.shouldReloadConfiguration( this ) )
		{
			fetchRemoteConfig( );
		}
	}

	private boolean isCacheComplete( String dictionaryUrl )
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance( this );
		// The cache folder is named by FileRecordCache.cacheName of the URL under the cache path.
		// It counts as complete only if it holds all three of HEADER, REC_0 and REC_1.
		File file = new File( dictionaryManager.getCachePath( ) + FileRecordCache.cacheName( dictionaryUrl ) );
		if( !file.exists( ) )
		{
			return false;
		}
		return ( new File( file, "HEADER" ) ).exists( ) &&
		       ( new File( file, "REC_0" ) ).exists( ) &&
		       ( new File( file, "REC_1" ) ).exists( );
	}

	/**
	 * Load callback used by startDictionaryInit: a finished load goes on through
	 * initIfPermitted(true), unless onError ran first.
	 */
	private class InitCallback extends LoadCallback
	{
		private boolean succeeded;
		private boolean finished;

		InitCallback( String str )
		{
			super( str );
			succeeded = true;
			finished = false;
		}

		@Override
		public void onComplete()
		{
			if( !finished )
			{
				initIfPermitted( true );
			}
		}

		@Override
		public void onError( Throwable th )
		{
			super.onError( th );
			// Only a header parse failure clears succeeded, but any error sets finished, which
			// stops the continuation in onComplete.
			succeeded = !( th instanceof HeaderParseException );
			finished = true;
		}

		@Override
		protected Context getContext()
		{
			return BaseActivity2.this;
		}
	}

	protected void initIfPermitted( boolean loadConfig )
	{
		// With permission, licensing is set up and a stored full version is restored; billing
		// starts only when there is no full version and no license check is needed. Without
		// permission the flag lets a later grant rerun this. Config loads either way when asked.
		if( DeviceUtils.hasStoragePermission( this ) )
		{
			callDictionaryInitializerAfterPermissions = false;
			LicenseManager.initialize( this );
			if( !restoreInAppPurchase( ) )
			{
				if( !MSDictApp.needsLicenseCheck( this ) )
				{
					super.initBilling( );
				}
			}
		}
		else
		{
			callDictionaryInitializerAfterPermissions = true;
		}
		if( loadConfig )
		{
			loadConfigIfNeeded( );
		}
	}

	/**
	 * Rereads the dictionary list and prepares the cache; if the asset cache is not installed yet,
	 * copies the header files first and then every bundled cache file.
	 */
	@Override
	protected void onFreeVersion()
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance( this );
		dictionaryManager.refresh( );
		DictionaryManager.prepareCache( this );
		if( !DictionaryManager.isCacheInstalled( this ) )
		{
			copyDictionaryFiles( );
			copyAssetCache( );
		}
	}

	@Override
	protected boolean isLicenseCheckRequired()
	{
		return MSDictApp.needsLicenseCheck( this );
	}

	/**
	 * If dictionaries are not loaded, loading starts and initIfPermitted runs from
	 * InitCallback.onComplete; otherwise initialization goes on at once.
	 */
	protected void startDictionaryInit()
	{
		DictionaryManager dictionaryManager = DictionaryManager.getInstance( this );
		if( !dictionaryManager.isLoaded( ) )
		{
			dictionaryManager.load( new InitCallback( MSDictApp.getDictionaryId( this ) ) );
			return;
		}
		initIfPermitted( true );
	}

	private boolean restoreInAppPurchase()
	{
		// A full version is recorded as restored and purchased and reported upward as
		// "INAPP_ID_NORMAL"; returning true makes initIfPermitted skip billing setup.
		if( MSDictApp.isFullVersion( this ) )
		{
			BillingPreferences.setRestored( true );
			BillingPreferences.setPurchased( true );
			super.onProductPurchased( "INAPP_ID_NORMAL" );
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Runs after the config fetch ends, and also from onResume or a grant. Without permission it
	 * only sets the flag. With permission, when this is not the first launch and the dictionaries
	 * are loaded and not updating, a missing asset cache is installed before the services start.
	 */
	@Override
	public void onDone()
	{
		if( DeviceUtils.hasStoragePermission( this ) )
		{
			callConfigurationLoadedAfterPermissions = false;
			if( !MainActivity.isFirstLaunch( this ) )
			{
				DictionaryManager dictionaryManager = DictionaryManager.getInstance( this );
				if( dictionaryManager.isLoaded( ) )
				{
					if( !dictionaryManager.isUpdating( ) )
					{
						if( !DictionaryManager.isCacheInstalled( this ) )
						{
							copyAssetCache( );
						}
					}
				}
			}
			Notificator.scheduleNotifications( this );
			TTTReceiver.refreshFromTranslator( this );
			FeaturedWordsWidget.startWordOfTheDayService( this );
			return;
		}
		callConfigurationLoadedAfterPermissions = true;
	}

	private void copyAssetCache()
	{
		String[] dictionaryFolders = null;
		// Each folder under the asset cache folder holds one dictionary cache; all of its files go
		// into a same-named folder under the cache path, which is created when absent.
		String string = getString( R.string.assets_cache_folder );
		try
		{
			dictionaryFolders = getAssets( ).list( string );
		}
		catch( IOException e )
		{
			e.printStackTrace( );
		}
		if( dictionaryFolders != null )
		{
			String path = DictionaryManager.getInstance( this ).getCachePath( );
			for( String folder : dictionaryFolders )
			{
				String bundlePath = path + "/" + folder + "/";
				File bundle = new File( bundlePath );
				if( !bundle.exists( ) )
				{
					bundle.mkdirs( );
				}
				String assetListPath = string + "/" + folder;
				String[] files = null;
				try
				{
					files = getAssets( ).list( assetListPath );
				}
				catch( IOException e )
				{
					e.printStackTrace( );
				}
				for( String file : files )
				{
					copyAssetFile( assetListPath, file, bundlePath );
				}
			}
		}
	}

	// Copies only the header and first record files of each cached dictionary.
	private void copyDictionaryFiles()
	{
		String[] fileNames = null;
		String cacheFolder = getString( R.string.assets_cache_folder );
		try
		{
			fileNames = getAssets( ).list( cacheFolder );
		}
		catch( IOException e )
		{
			e.printStackTrace( );
		}
		if( fileNames != null )
		{
			String baseVoc = DictionaryManager.getInstance( this ).getCachePath( );
			for( String voc : fileNames )
			{
				String localPath = baseVoc + "/" + voc + "/";
				File f = new File( localPath );
				if( !f.exists( ) )
				{
					f.mkdirs( );
				}
				String fileName = cacheFolder + "/" + voc;
				String[] fileList = null;
				try
				{
					fileList = getAssets( ).list( fileName );
				}
				catch( IOException e2 )
				{
					e2.printStackTrace( );
				}
				for( String file : fileList )
				{
					// These are the same three files whose presence isCacheComplete checks.
					if( "HEADER".equals( file ) || "REC_0".equals( file ) || "REC_1".equals( file ) )
					{
						copyAssetFile( fileName, file, localPath );
					}
				}
			}
		}
	}

	/**
	 * Called when the user grants a permission this activity asked for.
	 */
	public void onPermissionGranted( String permission )
	{
	}

	/**
	 * Called when a dictionary has changed on the device, e.g. after its download: the dictionary
	 * list is read again.
	 */
	public void onDictionaryUpdated( String dictionary )
	{
		DictionaryManager.getInstance( this ).refresh( );
	}

	/**
	 * Called after a purchase has been applied.
	 */
	protected void onPurchaseFinished()
	{
	}

	/**
	 * Called after a purchase has been applied; a purchase also removes the ads.
	 */
	protected void onRemoveAdsFinished()
	{
	}

	@Override
	public void onProductPurchased( String productId )
	{
		super.onProductPurchased( productId );
		// "INAPP_NONE" reports that nothing is bought.
		if( !"INAPP_NONE".equals( productId ) )
		{
			onPurchaseFinished( );
			onRemoveAdsFinished( );
		}
	}

	protected void checkStoragePermission()
	{
		if( !DeviceUtils.hasStoragePermission( this ) )
		{
			if( permissionRequestCount == 0 )
			{
				requestStoragePermission( );
			}
			else if( showRationale )
			{
				showSettingsDialog( );
			}
		}
	}

	private void dismissSnackbar()
	{
		if( permissionSnackbar != null && permissionSnackbar.isShown( ) )
		{
			permissionSnackbar.dismiss( );
		}
	}

	private void fetchRemoteConfig()
	{
		// Defaults are set before the fetch. Success activates the fetched values; success and
		// failure both mark the configuration as loaded and call onDone, so startup goes on when
		// the fetch fails.
		final FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance( );
		instance.setDefaults( R.xml.default_config );
		Task<Void> fetch = instance.fetch( );
		fetch.addOnSuccessListener( new OnSuccessListener<Void>()
		{
			@Override // com.google.android.gms.tasks.OnSuccessListener
			public void onSuccess( Void r2 )
			{
				instance.activateFetched( );
				configurationLoaded = true;
				BaseActivity2.this.onDone( );
			}
		} );
		fetch.addOnFailureListener( new OnFailureListener()
		{
			@Override // com.google.android.gms.tasks.OnFailureListener
			public void onFailure( @NonNull Exception e )
			{
				configurationLoaded = true;
				BaseActivity2.this.onDone( );
			}
		} );
	}

	private boolean isRecentPermissionDenial()
	{
		showRationale = false;
		// A denial less than 600 ms after the request counts as recent: a request at 10,000 ms
		// with the result at 10,400 gives 400, so true; at 10,700 it gives 700, so false. A stored
		// time of 0 always gives false.
		if( lastPermissionRequestTime != 0 && System.currentTimeMillis( ) - lastPermissionRequestTime < 600 )
		{
			showRationale = true;
		}
		return showRationale;
	}

	private void requestStoragePermission()
	{
		// The count rises and the time is taken only after the request call, so the 600 ms window
		// starts once the system has been asked.
		showPermissionSnackbar( );
		permissionRequestCount++;
		// Request code 1 is the one onRequestPermissionsResult handles itself; any other code goes
		// to the superclass.
		ActivityCompat.requestPermissions( this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1 );
		lastPermissionRequestTime = System.currentTimeMillis( );
	}

	private void showSettingsDialog()
	{
		// Built once per instance and reused; it cannot be cancelled, so the user must either open
		// settings or close the app.
		if( permissionDialog == null )
		{
			permissionDialog = createSettingsDialog( );
		}
		if( !permissionDialog.isShowing( ) )
		{
			permissionDialog.show( );
		}
	}

	private AlertDialog createSettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( getString( R.string.permission_external_storage_rationale_dialog ) );
		builder.setPositiveButton( R.string.button_settings, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialogInterface, int i )
			{
				String packageName = getPackageName( );
				Uri fromParts = Uri.fromParts( "package", packageName, null );
				// Opens this app's details page in system settings; returnedFromSettings lets
				// onResume check the permission on return.
				Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fromParts );
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity( intent );
				returnedFromSettings = true;
			}
		} );
		builder.setNegativeButton( R.string.button_close_app, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialogInterface, int i )
			{
				finish( );
			}
		} );
		builder.setCancelable( false );
		return builder.create( );
	}

	private void showPermissionRationale()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( getString( R.string.permission_external_storage_rationale ) );
		builder.setPositiveButton( R.string.btn_ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialogInterface, int i )
			{
				// Asking again raises permissionRequestCount, so a slow denial of this second
				// request finishes the activity.
				requestStoragePermission( );
			}
		} );
		builder.setCancelable( false );
		builder.show( );
	}

	private void showPermissionSnackbar()
	{
		// -2 is Snackbar.LENGTH_INDEFINITE: the bar stays until it is tapped or the permission
		// result dismisses it. A tap shows the rationale if the permission is still missing.
		permissionSnackbar = Snackbar.make( findViewById( R.id.global_view ), getString( R.string.permission_external_storage_rationale ), -2 );
		permissionSnackbar.getView( ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				permissionSnackbar.dismiss( );
				if( !DeviceUtils.hasStoragePermission( BaseActivity2.this ) )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( BaseActivity2.this );
					builder.setMessage( getString( R.string.permission_external_storage_rationale ) );
					builder.setPositiveButton( R.string.btn_ok, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick( DialogInterface dialogInterface, int i )
						{
							requestStoragePermission( );
						}
					} );
					builder.setCancelable( false );
					builder.show( );
				}
			}
		} );
		permissionSnackbar.show( );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		if( requestCode == 1 )
		{
			dismissSnackbar( );
			// An empty result array or a non-zero first entry counts as denied.
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				// On a grant the quick-denial timer is cleared and any skipped step is replayed:
				// onDone first, then initIfPermitted(false), which does not fetch the config
				// again.
				permissionGranted = true;
				lastPermissionRequestTime = 0;
				onPermissionGranted( permissions.length > 0 ? permissions[0] : null );
				if( callConfigurationLoadedAfterPermissions )
				{
					onDone( );
				}
				if( callDictionaryInitializerAfterPermissions )
				{
					initIfPermitted( false );
					return;
				}
				return;
			}
			// On a denial, a quick one opens the settings dialog; otherwise the first request
			// (count 1) gets the rationale and a new request, and a later denial closes the
			// activity.
			if( isRecentPermissionDenial( ) )
			{
				showSettingsDialog( );
			}
			else if( permissionRequestCount < 2 )
			{
				showPermissionRationale( );
			}
			else
			{
				finish( );
			}
		}
		else
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		permissionGrantedOnCreate = DeviceUtils.hasStoragePermission( this );
		// Only a fresh start resets the permission state and seeds header files, and only when the
		// asset cache is not installed; a recreated activity uses its restored state.
		if( bundle == null )
		{
			initialized = false;
			callDictionaryInitializerAfterPermissions = false;
			returnedFromSettings = false;
			permissionGranted = false;
			permissionRequestCount = 0;
			if( !DictionaryManager.isCacheInstalled( this ) )
			{
				copyHeadersIfCacheIncomplete( );
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart( );
	}

	@Override
	protected void onSaveInstanceState( Bundle bundle )
	{
		// Saves the pending-step flags and the static config flag so that a recreated activity can
		// still replay them.
		bundle.putBoolean( "_callConfigurationLoadedAfterPermissions", callConfigurationLoadedAfterPermissions );
		bundle.putBoolean( "_callDictionaryInitializerAfterPermissions", callDictionaryInitializerAfterPermissions );
		bundle.putBoolean( "configurationLoaded", configurationLoaded );
		super.onSaveInstanceState( bundle );
	}

	@Override
	protected void onRestoreInstanceState( Bundle bundle )
	{
		super.onRestoreInstanceState( bundle );
		// Each key is read only when present, so a missing key keeps the current value, which for
		// the static fields may come from another instance.
		if( bundle.containsKey( "_callConfigurationLoadedAfterPermissions" ) )
		{
			callConfigurationLoadedAfterPermissions = bundle.getBoolean( "_callConfigurationLoadedAfterPermissions" );
		}
		if( bundle.containsKey( "_callDictionaryInitializerAfterPermissions" ) )
		{
			callDictionaryInitializerAfterPermissions = bundle.getBoolean( "_callDictionaryInitializerAfterPermissions" );
		}
		if( bundle.containsKey( "configurationLoaded" ) )
		{
			configurationLoaded = bundle.getBoolean( "configurationLoaded" );
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume( );
		boolean hasPermission = DeviceUtils.hasStoragePermission( this );
		// Catches a permission granted outside the request dialog, for example in system settings:
		// startup and onDone run once, then the flag prevents a repeat.
		if( hasPermission && ( !permissionGrantedOnCreate && !permissionGranted ) )
		{
			startDictionaryInit( );
			onDone( );
			permissionGrantedOnCreate = true;
		}
		if( configurationLoaded )
		{
			FeaturedWordsWidget.startWordOfTheDayService( this );
		}
		if( returnedFromSettings )
		{
			// Still denied after returning from settings: the dialog is shown again and the flag
			// is cleared, so it comes back only after another trip to settings.
			if( !DeviceUtils.hasStoragePermission( this ) )
			{
				returnedFromSettings = false;
				showSettingsDialog( );
			}
		}
	}
}
