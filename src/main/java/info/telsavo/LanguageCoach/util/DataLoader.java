/*
 * Downloads queued files to disk in the background, one item per AsyncTask run. addTask appends to
 * the list and starts a run if none is active. doInBackground picks the first new item and streams
 * it into "<path>.tmp", resuming with an HTTP Range header when that file already exists.
 * onPostExecute renames a finished file to "<path>.done", tells the listeners and starts the next
 * run. Item status is written from both threads: destroy and removeTask mark items cancelled, and
 * the download loop checks that status after every chunk it writes.
 */
package info.telsavo.LanguageCoach.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queues downloads and runs them one at a time on a background AsyncTask. Each run takes the first
 * item still marked new, and then starts the next run.
 */
public class DataLoader {
	
	private ArrayList<OnActionListener> observers = new ArrayList<OnActionListener>();
	private AsyncLoad loader;

	private static final int STATUS_NEW = 0;
	private static final int STATUS_PROGRESS = 1;
	private static final int STATUS_DONE = 2;
	private static final int STATUS_CANCELLED = 3;

	// The main thread adds to it while the background task walks it.
	private CopyOnWriteArrayList<LoadItem> loadList = new CopyOnWriteArrayList<LoadItem>();
	
	@SuppressLint("NewApi")
	private void startLoading() {
		loader = new AsyncLoad();
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void addCallback(Fragment caller) {
		// The cast throws ClassCastException unless the fragment implements OnActionListener.
		observers.add((OnActionListener) caller);
	}
	
	public void addTask (String name, String dest, String url, long size) {
		loadList.add(new LoadItem(name, dest, url, size));
		// A new run starts only when none exists or the last one has finished; a running task
		// reaches the new item through the restart in onPostExecute.
		if (loader == null || loader.getStatus() == AsyncTask.Status.FINISHED) {
			startLoading();
		}
	}
	
	/**
	 * Cancelling the items stops the current read loop after its next chunk and keeps later runs
	 * from picking them. A cancelled AsyncTask does not call onPostExecute, so the restart chain
	 * ends here.
	 */
	public void destroy () {
		for (LoadItem li: loadList) {
			if (li.status == STATUS_PROGRESS || li.status == STATUS_NEW) {
				li.status = STATUS_CANCELLED;
			}
		}
		
		if (loader != null) {
			if (loader.getStatus() == AsyncTask.Status.RUNNING) {
				loader.cancel(true);
			}
			loader = null;
		}
	}

	/**
	 * Returns the name of the first in-progress item, or null when nothing is downloading.
	 */
	public String getCurrentTask() {
		String currentName = null;
		for (LoadItem li: loadList) {
			if (li.status == STATUS_PROGRESS) {
				currentName = li.name;
				break;
			}
		}
		return currentName;
	}
	
	public void removeCallback(Fragment caller) {
		observers.remove(caller);
	}
	
	/**
	 * A null url cancels the active download; otherwise the first new or active item with that url
	 * is cancelled. Done or already cancelled items are left alone.
	 */
	public void removeTask(String url) {
		for (LoadItem li: loadList) {
			if (url == null && li.status == STATUS_PROGRESS) {
				li.status = STATUS_CANCELLED;
				break;
			} else if (li.url.equals(url) && (li.status == STATUS_PROGRESS || li.status == STATUS_NEW)) {
				li.status = STATUS_CANCELLED;
				break;
			}
		}
	}

	public interface OnActionListener {
		public void OnAction(Bundle extras);
	}

	/**
	 * One queue entry; path is the destination without the ".tmp" or ".done" suffix, and a size of
	 * 0 means the size is still unknown.
	 */
	class LoadItem {

		public LoadItem(String name, String dest, String url, long size) {
			super();
			this.name = name;
			this.path = dest;
			this.url = url;
			this.size = size;
			this.status = STATUS_NEW;
		}
		public String name, path, url;
		public int status;
		public long size;
	}

	class AsyncLoad extends AsyncTask<Void, Integer, Boolean> {
		private LoadItem current;
		
		private void notifyUpdate(String url) {
			Bundle extras = new Bundle();
			extras.putString("finish", url);
			// A copy, because a listener may leave its screen, and so remove itself, when told.
			for(OnActionListener rcv: new ArrayList<OnActionListener>(observers)) {
				rcv.OnAction(extras);
			}
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns false only when no new item is left, which onPostExecute reports as
			// "finishAll"; every other outcome returns true.
			current = null;
			for (LoadItem li: loadList) {
				if (li.status == STATUS_NEW) {
					current = li;
					break;
				}
			}
			if (current == null) {
				return false;
			}
			current.status = STATUS_PROGRESS;
			String tmpPath = current.path + ".tmp";
			try {
				URL url = new URL(current.url);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				File ftmp = new File(tmpPath);
				int cnt = 0;
				boolean resume = false;
				
				// Resume a partial download from where the temp file ends
				if(ftmp.exists()) {
					connection.setRequestProperty("Range","bytes="+(ftmp.length())+"-");
					// cnt starts at the bytes already on disk, so progress covers the whole file
					// and not just this request.
					cnt = (int) ftmp.length();
					resume = true;
				}
				if (current.size == 0) {
					// An unknown size is taken from the partial file plus what the server reports:
					// 4000 bytes on disk and 6000 reported gives 10000.
					current.size = cnt + connection.getContentLength();
				}
				
				// A temp file that already has the full size is marked done without reading the
				// body.
				if(ftmp.length() == current.size){
					current.status = STATUS_DONE;
					return true;
				}
				try (InputStream input = new BufferedInputStream(connection.getInputStream());
						OutputStream output = new BufferedOutputStream(new FileOutputStream(tmpPath, resume))) {
					byte data[] = new byte[8192];

					int count;
					int dataCount = 0;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
						cnt += count;
						dataCount ++;
						// Progress goes out every 150 reads and only with a known size, which also
						// avoids dividing by zero. For example, 5,000,000 of 10,000,000 bytes
						// gives 50 percent.
						if (dataCount % 150 == 0 && current.size > 0) {
							publishProgress((int)((((float)cnt / current.size)) * 100), cnt);
						}
						if (current.status == STATUS_CANCELLED || isCancelled()) {
							break;
						}
					}
					output.flush();
				}
			} catch (Exception e) {
				// A failed item is cancelled, so that it no longer counts as in progress, and
				// onPostExecute goes on with the rest of the queue. Its part file stays for a
				// later resume.
				current.status = STATUS_CANCELLED;
				return true;
			}
			// Only an active item becomes done; a cancelled one keeps its status, so its temp file
			// is not renamed.
			if (current.status == STATUS_PROGRESS) {
				current.status = STATUS_DONE;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Runs on the main thread with the item the background step chose.
				File tmpFile = new File(current.path + ".tmp");
				if (tmpFile.exists() && current.status == STATUS_DONE) {
					tmpFile.renameTo(new File(current.path + ".done"));
				}
				
				if (current.status == STATUS_DONE) {
					notifyUpdate(current.url);
				}
				// Each finished or failed item chains a new run, which ends once no new items
				// remain.
				startLoading();
			} else {
				// Sent when the queue is empty, without a URL.
				Bundle extras = new Bundle();
				extras.putBoolean("finishAll", true);
				for(OnActionListener rcv: observers) {
					rcv.OnAction(extras);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Bundle extras = new Bundle();
			// Reads current, which the background step set before it published progress.
			extras.putString("name", current.name);
			extras.putInt("percent", values[0]);
			extras.putInt("size", values[1]);
			for (int i = 0; i < observers.size(); i++) {
				observers.get(i).OnAction(extras);
			}
		}
	}
}
