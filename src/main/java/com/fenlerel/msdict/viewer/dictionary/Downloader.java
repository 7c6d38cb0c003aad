/*
 * Manages resumable HTTP downloads to local files, each task running on its own low-priority
 * thread and reporting to one shared listener. Downloader keeps a list of DownloadTask objects:
 * startDownload adds and starts one, stopAll and cancelAll set a pause flag that the worker checks
 * between reads, and resume restarts the task whose file has the same canonical path. A restarted
 * task asks for the bytes after those already written through a Range header and compares
 * Last-Modified with the value from its first response, deleting the file and failing if it
 * changed. The task's thread and connection fields, guarded by the task's own lock, show whether a
 * worker is running; the worker clears them when it finishes, fails or pauses.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.util.Log;

import com.fenlerel.msdict.engine.remote.http.errors.DownloadFailedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

/**
 * Downloads given files. Possibly in parallel.
 */
public class Downloader {
	public interface DownloadListener {
		/**
		 * Called during download progress 
		 * @param file downloaded file
		 * @param totalSize size of the file (if known)
		 * @param downloaded download size
		 */
		public void onProgress(File file, long totalSize, long downloaded);
		public void onFinished(File file);
		public void onError(File file, Throwable error);
		public void onBusy();
	}
	
	/**
	 * The downloaded, totalSize and lastModified fields outlive a single run, so a later start
	 * continues from where the file ends.
	 */
	public class DownloadTask implements Runnable {
		URL url;
		File file;
		long downloaded = 0;
		/**
		 * Holds -1 when the server sent no Content-Length, which turns off the final size check.
		 */
		long totalSize;
		String lastModified = null;
		HttpURLConnection connection;
		Thread thread = null;
		boolean paused = false;
		
		public DownloadTask(URL url, File file) {			
			this.url = url;
			this.file = file;
		}

		/**
		 * Only one worker runs per task: while thread is set, listener.onBusy is called instead.
		 * Opening the connection here does not contact the server; connect happens on the worker
		 * thread in run.
		 */
		public void start() throws IOException {
			synchronized (this) {
				if (thread == null) {
					paused = false;
					connection = (HttpURLConnection) new URL(DictionaryCore.hostUrl(url.toString())).openConnection();
					thread = new Thread(this);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				} else {
					listener.onBusy();
				}
			}
		}
		
		/**
		 * Only raises the flag; the worker stops at the top of its next loop pass, after the read
		 * in progress has been written.
		 */
		public void pause() {
			synchronized (this) {
				paused = true;
			}
		}
		
		@Override
		public void run() {
			try {
				HttpURLConnection conn;
				synchronized (this) {
					conn = connection;
					if (conn == null)
						return;
				}
				try {
					// The byte count is trusted only if the file on disk still has exactly that
					// length; otherwise the download restarts from zero, e.g. 1000 bytes counted
					// and a 1000-byte file give "bytes=1000-".
					if (!file.exists() || file.length() != downloaded) {
						downloaded = 0;
					}
					
					conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
					conn.connect();
					// If the task's connection is no longer the one this worker opened, the run is
					// aborted as an IOException.
					synchronized (this) {
						if (conn != connection)
							throw new IOException();
					}
					
					int code = conn.getResponseCode();
					if (code < 200 || code >= 300)
						throw new IOException("Invalid server response");
					
					String lm = conn.getHeaderField("Last-Modified");
					// On a resumed run the stored value comes from the first response: a different
					// value discards the partial file and resets the counters, and a matching one
					// must come with Content-Range, or the server ignored the range.
					if (lastModified != null) {
						if (!lastModified.equals(lm)) {
							// file modified
							file.delete();
							lastModified = null;
							downloaded = 0;
							throw new IOException("Resource is modified");
						} else {
							if (conn.getHeaderField("Content-Range") == null)
								throw new IOException("Unexpected");
						}
					} else {
						lastModified = lm;
						// For example, with 4000 bytes on disk and a ranged reply whose
						// Content-Length is 6000, totalSize becomes 10000.
						String len = conn.getHeaderField("Content-Length");
						// A range reply (Content-Range) carries only the rest; a plain one the whole file.
						totalSize = len == null ? -1
								: Long.decode(len) + (conn.getHeaderField("Content-Range") != null ? downloaded : 0);
						listener.onProgress(file, totalSize, downloaded);
					}
					
					InputStream dis = conn.getInputStream();
					try { // safely close input stream
						file.getParentFile().mkdirs();
						// Appends when resuming and truncates when starting from zero.
						FileOutputStream fos = new FileOutputStream(file, downloaded > 0);
						try { // safely close output stream
							byte buf[] = new byte[256 * 1024];
							
							for (;;) {
								synchronized (this) {
									// The pause path closes its own streams and clears thread and
									// connection, so a later start opens a fresh connection and
									// resumes from the bytes written.
									if (paused) {
										if (connection == null)
											return;
										connection.disconnect();
										connection = null;
										thread = null;
										fos.close();
										dis.close();
										return;
									}
								}
								
								int read;
								read = dis.read(buf);
								if (read < 0) {
									// A stream that ends short of a known size is an error; the
									// RuntimeException is caught below and reported through
									// onError.
									if (totalSize >= 0 && downloaded != totalSize) {
										throw new RuntimeException("Invalid file size");
									}
									break;
								}
								fos.write(buf, 0, read);
								downloaded += read;
								listener.onProgress(file, totalSize, downloaded);
							}
						} finally {
							fos.close();
						}
					} finally {
						dis.close();
					}
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {
				synchronized (this) {
					// Only the thread that still owns the task clears its state and reports; any
					// other worker returns without calling the listener.
					if (Thread.currentThread().equals(thread)) {
						thread = null;
						connection = null;
					} else {
						return;
					}
				}
				
				// Network and URL errors are replaced by one DownloadFailedException; every other
				// exception reaches the listener unchanged.
				if (
						UnknownHostException.class.isInstance(e) ||
						BindException.class.isInstance(e) ||
						ConnectException.class.isInstance(e) ||
						MalformedURLException.class.isInstance(e) ||
						NoRouteToHostException.class.isInstance(e) ||
						PortUnreachableException.class.isInstance(e) ||
						ProtocolException.class.isInstance(e) ||
						SocketException.class.isInstance(e) ||
						SocketTimeoutException.class.isInstance(e) ||
						UnknownServiceException.class.isInstance(e) ||
						URISyntaxException.class.isInstance(e)
						) {
					e = new DownloadFailedException("Download Failed");
				}
				e.printStackTrace();
				Log.d("MSDICT", "Downloaded failed");
				listener.onError(file, e);
				return;
			}
			
			// Clearing both fields lets a later start launch a new run.
			synchronized (this) {
				thread = null;
				connection = null;
			}

			Log.d("MSDICT", "Downloaded finished");
			listener.onFinished(file);
		}
	}
	
	ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	DownloadListener listener;
	
	public Downloader(DownloadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Compares canonical paths, so different spellings of one file match, and the first match in
	 * list order wins.
	 */
	DownloadTask findTask(File file) throws IOException {
		for (int i = 0; i < tasks.size(); ++i) {
			DownloadTask task = tasks.get(i);
			String wantedPath = file.getCanonicalPath();
			String taskPath = task.file.getCanonicalPath();
			if (wantedPath.equals(taskPath))
				return task;
		}
		return null;
	}
	
	/**
	 * Pauses every task, then forgets them; running workers still stop at their next loop pass.
	 */
	public void cancelAll() {
		stopAll();
		tasks.clear();
	}
	
	/**
	 * Adds a task even if one for the same file already exists; findTask then keeps returning the
	 * earlier one.
	 */
	public void startDownload(URL url, File file) throws IOException {
		DownloadTask task = new DownloadTask(url, file);
		tasks.add(task);
		task.start();
	}
	
	public void stopAll() {
		for (int i = 0; i < tasks.size(); ++i) {
			DownloadTask task = tasks.get(i);
			task.pause();
		}
	}
	
	/**
	 * Returns false when no task has this file; otherwise start runs, which calls onBusy if a
	 * worker has not yet cleared its thread, including a paused one that has not reached its
	 * check.
	 */
	public boolean resume(File file) throws IOException {
		DownloadTask task = findTask(file);
		if (task == null)
			return false;
		task.start();
		return true;
	}
	
	/**
	 * Only drops the task from the list; a running worker is not paused.
	 */
	public void remove(File file) throws IOException {
		DownloadTask task = findTask(file);
		if (task != null) {
			tasks.remove(task);
		}
	}
}
