package com.calvira.djsiulakimilakuoffline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one file per queued intent on the IntentService worker thread. Cancel requests are
 * handled in onStartCommand, which runs on the main thread, so they can stop a download already
 * running. The shared fields are volatile for that reason.
 */
public class FileDownloader extends IntentService {

	/**
	 * Component's usual name
	 */
	public static final String COMPONENT_NAME = "FileDownloader";

	// - public intent action
	/**
	 * Intent action to cancel file downloading
	 */
	public static final String ACTION_CANCEL = "com.example.audioplayer." + COMPONENT_NAME + ".action.CANCEL";

	// - intent extras
	/**
	 * Extra containing a URI string pointing to the source a file to be downloaded
	 */
	public static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
	/**
	 * Extra containing a timestamp - a cancel request that is older than the request
	 * being processed is ignored.
	 */
	public static final String EXTRA_TIMESTAMP = "com.example.audioplayer.extra.TIMESTAMP";
	/**
	 * Extra containing a directory (or full file name) to where the downloaded file will be saved
	 */
	public static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";
	/**
	 * Extra containing an accept header to use during download
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.example.audioplayer.extra.ACCEPT_HEADER";
	/**
	 * Extra containing list of content types (MIME types) that should not be downloaded
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Extra containing "overwrite" parameter. The default is {@code true} which means any
	 * existing file will be overwritten.
	 */
	public static final String EXTRA_OVERWRITE = "com.example.audioplayer.extra.OVERWRITE";
	/**
	 * Extra containing a number of bytes downloaded so far
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.example.audioplayer.extra.PROGRESS_BYTES";
	/**
	 * Extra containing a total number of bytes to be downloaded
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.example.audioplayer.extra.TOTAL_BYTES";
	/**
	 * Extra containing error message
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";

    // - intent actions to broadcast
	/**
	 * Action to broadcast when a file is being downloaded from the server
	 *
	 * <p>Extras:</p>
	 * <ul>
	 *     <li>{@link #EXTRA_FROM_URI} - link to the server</li>
	 *     <li>{@link #EXTRA_TO_PATH} - path to the local file where it's going to be saved</li>
	 * </ul>
	 *
	 */
	public static final String BROADCAST_DOWNLOADING = "com.example.audioplayer." + COMPONENT_NAME + ".broadcast.DOWNLOADING";
	/**
	 * Action to broadcast when a file has been successfully downloaded and saved on a local storage
	 *
	 * <p>Extras:</p>
	 * <ul>
	 *     <li>{@link #EXTRA_FROM_URI} - link to the server</li>
	 *     <li>{@link #EXTRA_TO_PATH} - path to the local file as it's been saved</li>
	 * <ul>
	 *
	 */
	public static final String BROADCAST_DOWNLOADED = "com.example.audioplayer." + COMPONENT_NAME + ".broadcast.DOWNLOADED";
	/**
	 * Action to broadcast when downloading is cancelled (successful {@link #ACTION_CANCEL})
	 *
	 * <p>Extras:</p>
	 * <ul>
	 *     <li>{@link #EXTRA_FROM_URI} - link to the server</li>
	 * <ul>
	 *
	 */
	public static final String BROADCAST_CANCELLED = "com.example.audioplayer." + COMPONENT_NAME + ".broadcast.CANCELLED";
	/**
	 * Action to broadcast progress of downloading a file
	 *
	 * <p>Extras:</p>
	 * <ul>
	 *     <li>{@link #EXTRA_FROM_URI} - link to the server</li>
	 *     <li>{@link #EXTRA_PROGRESS_BYTES} - number of bytes downloaded so far</li>
	 *     <li>{@link #EXTRA_TOTAL_BYTES} - total number of bytes to be downloaded</li>
	 * <ul>
	 *
	 */
	public static final String BROADCAST_PROGRESS = "com.example.audioplayer." + COMPONENT_NAME + ".broadcast.PROGRESS";
	/**
	 * Action to broadcast when an error occurs
	 *
	 * <p>Extras:</p>
	 * <ul>
	 *     <li>{@link #EXTRA_FROM_URI} - link to the server</li>
	 *     <li>{@link #EXTRA_ERROR_MESSAGE} - error message</li>
	 * <ul>
	 *
	 */
	public static final String BROADCAST_ERROR = "com.example.audioplayer." + COMPONENT_NAME + ".broadcast.ERROR";

	/**
	 * Download listener implementation for processing progress updates
	 */
	final class ProgressListener implements Downloader.DownloadListener {
		ProgressListener(String fromUri, Intent fromIntent) {
			sourceUri = fromUri;
			originalIntent = fromIntent;
		}
		/**
		 * Set to {@code true} to cancel current progress; set on the main thread, read on the worker
		 */
		volatile boolean cancelled;
		/**
		 * Total number of bytes to download in current progress
		 */
		private long totalBytes;
		/**
		 * Source URI to use in the broadcast
		 */
		private String sourceUri;
		/**
		 * Original intent that initiated progress
		 */
		private Intent originalIntent;

		/**
		 * Example: a 100 MB total gives 5 MB. Before setTotalBytes is called, totalBytes is 0, so
		 * the 2 MB floor applies.
		 */
		@Override
		public final int getBufferSize() {
			// 5% steps
			final double step = 0.05;

			// files 40 Mb and smaller use 2 Mb buffer, larger files use 5% step
			return Math.max((int)(totalBytes * step), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {

			// Once cancelled is set from another thread, progress broadcasts stop and true is
			// returned on every later call.
			if (!cancelled) {
				// broadcast progress sequentially
				broadcastProgress(sourceUri, downloadedBytes, totalBytes, originalIntent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Local broadcast manager
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Timestamp of the request currently being processed
	 */
	private volatile long timestamp;
	/**
	 * Cancellation support
	 */
	private volatile String sourceUri;
	private volatile boolean cancelled;
	ProgressListener progress;

	/**
	 * Initializes {@link FileDownloader}
	 */
	public FileDownloader() {
		super(COMPONENT_NAME);
	}

	/**
	 * Downloads file
	 *
	 * @param url source URL
	 * @param toPath path to write to
	 * @param acceptHeader {@code "Accept"} header to use
	 * @param unacceptableMimeTypes list of content types to reject, can be {@code null}
	 * @param overwrite whether to overwrite existing file or not
	 * @param originalIntent original intent that was used to initiate download
	 *
	 * @return {@link File} or {@code null} if download failed
	 *
	 */
	private File downloadFile(String url, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

		File downloaded = null;

		if (url != null && toPath != null) {

			// determine or patch a required filename
			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(url, /* hint */ null, /*httpContentType*/ null);
				if (filename == null) {
					// This is not an IOException, so it is not caught below and leaves
					// onHandleIntent.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}

			// When not overwriting, the existing file is returned without a DOWNLOADING broadcast.
			// The caller still broadcasts DOWNLOADED for it.
			if (!overwrite && toFile.exists()) {
				// keep the existing file
				return toFile;
			}

			// acquire wifi lock
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + COMPONENT_NAME);

			try {
				if (wifiLock != null) {
					// Without reference counting, one release frees the lock however often it was
					// acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// report start of downloading
				String toPathAbsolute = toFile.getAbsolutePath();
				broadcastDownloading(url, toPathAbsolute, originalIntent);

				// instantiate a progress monitor
				progress = new ProgressListener(url, new Intent(originalIntent));

				// download the resource
				Downloader.download(url, toFile, acceptHeader, unacceptableMimeTypes, progress);
				downloaded = toFile;

			} catch(IOException e) {
				e.printStackTrace();

				// broadcast error
				broadcastError(url, e.getMessage(), originalIntent);

			} finally {
				// The lock is released on success and on failure alike. Checking isHeld covers the
				// case where acquire threw.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}

		return downloaded;
	}

	/**
	 * Broadcasts {@link #BROADCAST_CANCELLED} intent with the specified {@code fromUri}
	 *
	 * @param fromUri source URI
	 * @param originalIntent original intent that initiated download - it will be used as a basis
	 * for the intent to broadcast
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// Extras of the original intent come first. The extras put after them replace any with
			// the same key. The same order holds in every broadcast helper.
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts {@link #BROADCAST_ERROR} intent
	 *
	 * @param fromUri URI to download from
	 * @param errorMessage error message to include in the extra
	 * @param originalIntent original intent that initiated download - it will be used as a basis
	 * for the intent to broadcast
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts {@link #BROADCAST_DOWNLOADING} intent
	 *
	 * @param fromUri URI to download from
	 * @param toPath path to save downloaded file to
	 * @param originalIntent original intent that initiated download - it will be used as a basis
	 * for the intent to broadcast
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts {@link #BROADCAST_DOWNLOADED} intent
	 *
	 * @param fromUri URI delivered data from
	 * @param toPath path where data was saved to
	 * @param originalIntent original intent that initiated download - it will be used as a basis
	 * for the intent to broadcast
	 */
	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts {@link #BROADCAST_PROGRESS} intent
	 *
	 * @param fromUri URI being downloaded from
	 * @param progressBytes number of bytes downloaded so far
	 * @param totalBytes total bytes to download
	 * @param originalIntent original intent that initiated download - it will be used as a basis
	 * for the intent to broadcast
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// instantiate broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel transfers
		cancelled = true;
		if (progress != null) {
			progress.cancelled = cancelled;
		}

		// call super
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean success = true;

		// cancelling is handled in onStartCommand
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// a cancel of an earlier request does not carry over to this one
		cancelled = false;

		// get parameters
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which switches off the age check for cancel requests.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (sourceUri != null && toPath != null) {

			// download the file
			File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// propagate cancellation
			if (cancelled) {
				broadcastCancelled(sourceUri, intent);
				return;
			}

			// broadcast download completion
			if (file != null) {
				broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
			}
		} else {
			// Only missing URI or path reach the invalid-parameters error.
			success = false;
		}

		// broadcast an error if the parameters are invalid
		if (!success) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			long cancellationTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
			boolean processRequest;

			// A cancel is ignored only when both timestamps are set and the cancel is older than
			// the current request.
			if (cancellationTimestamp != 0 && timestamp != 0 && cancellationTimestamp < timestamp) {
				processRequest = false;
			} else {
				processRequest = true;
			}
			// A cancel without EXTRA_FROM_URI stops whatever is running and skips the age check. A
			// cancel with a URI acts only if the URI is non-empty, equals the current source and
			// passes the age check.
			if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && processRequest) {
				// cancel current processing
				cancelled = true;
				if (progress != null) {
					progress.cancelled = cancelled;
				}

				broadcastCancelled(sourceUri, intent);

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
