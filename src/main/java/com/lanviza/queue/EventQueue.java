/*
 * Buffers events in memory and uploads them in batches from its own background thread, falling
 * back to files on disk when a send fails, no session exists, or offline or Wi-Fi-only conditions
 * apply. Callers add events under the shared lock. Every delayBetweenLoops ms, while no request is
 * in flight, the thread either resends the oldest saved file or splices up to 50 events into a
 * {"events": [...]} JSON payload. Response handlers clear waitingForResponse, reset the delay on
 * success and double it on failure. Files saved before a session exists carry the anonymous token
 * and must be renamed through updateFileNames before they can be sent.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.Event;
import com.lanviza.Session;
import com.lanviza.config.Options;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanviza.net.NetworkStatus;
import com.lanviza.net.RestClient;
import com.lanviza.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {

	private static final String EVENTS_FILENAME_PREFIX = "lanviza-events";

	/**
	 * Batch size for every upload and saved file, and the memory count that starts a batch without
	 * a flush.
	 */
	private static final int MAX_BATCHED_EVENTS = 50;
	private static final int DURATION_BETWEEN_FLUSH = 10000;
	/**
	 * Once this many events are held, add drops new ones instead of evicting old ones.
	 */
	private static final int MAX_EVENTS_IN_MEMORY = 256;
	private static final String EVENTS = "events";

	private Vector<Event> pendingEvents = new Vector<Event>();
	private final Object lock = new Object();
	private BackgroundThread backgroundThread = new BackgroundThread();
	private File persistentLocation;
	private List<String> persistentFilenames = new Vector<String>();
	private Session session;
	private Options options;
	private int persistentFileIndex = 0;
	private RestClient restClient;
	/**
	 * Volatile because the response handlers write it and the background loop reads it. It is set
	 * before each request and cleared in onFinish, and while it is true the loop does no work.
	 */
	private volatile boolean waitingForResponse = false;
	private boolean muted = false;
	/**
	 * Fixed once per class load. Its "anonymous" substring is the marker that singleLoop and
	 * updateFileNames look for in filenames.
	 */
	private static final String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();
	private static final int MIN_INTERVAL_BETWEEN_LOOPS = 1000;
	private static final int MAX_INTERVAL_BETWEEN_LOOPS = 15000;
	/**
	 * Sleep between loop iterations. Consecutive failures take it from 1000 to 2000, 4000, 8000
	 * and then 15000 ms.
	 */
	private int delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
	private boolean sendingEventsFromDisk = false;
	private boolean offlineMode = false; // set to true if we just want to store events on disk
	private int saved = 0;

	/**
	 * The thread starts before the session, options, rest client or location are set. The loop
	 * copes with null session and options.
	 */
	public EventQueue() {
		// all events go into a vector()
		// we have a background thread that reads events and sends them to the
		// server

		backgroundThread.start();
	}

	public void flush() {
		if (backgroundThread != null) {
			backgroundThread.flush();
		}
	}

	/**
	 * Only in-memory events are discarded; files already on disk stay queued.
	 */
	public void purge() {
		synchronized (lock) {
			pendingEvents.clear();
		}
	}

	/**
	 * Nothing here turns offline mode off again. The flush makes the next loop write pending
	 * events even when fewer than 50 are held.
	 */
	public void setOfflineMode() {
		Log.v(Config.TAG, "Enabling offline-mode for this session");
		this.offlineMode = true;
		flush();
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setOptions(Options ops) { this.options = ops; }

	public void updateFileNames() {
		if (this.session != null) {
			backgroundThread.updateFileNames(this.session.getToken());
		}
	}

	public void setRestClient(RestClient restClient) {
		this.restClient = restClient;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public void setPersistentLocation(File dir) {
		persistentLocation = dir;
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * When muted, the event is discarded, not buffered.
	 */
	public void add(Event e) {
		if (isMuted()) {
			return;
		}

		synchronized (lock) {
			if (pendingEvents.size() < MAX_EVENTS_IN_MEMORY) {
				// we still allow some room for events
				pendingEvents.add(e);
			}
		}
	}

	private static JSONArray toJSONArray(List<Event> events) throws JSONException {
		JSONArray array = new JSONArray();

		for (Event e : events) {
			array.put(e.toJSONObject());
		}
		return array;
	}

	/**
	 * Takes events from the front, so the oldest go first, and returns fewer than count if memory
	 * runs out. The lock is reentrant, so callers already holding it may call this.
	 */
	private List<Event> splice(int count) {
		Vector<Event> out = new Vector<Event>(count);

		synchronized (lock) {
			while (count > 0 && pendingEvents.size() > 0) {
				Event e = pendingEvents.remove(0);
				out.add(e);
				count -= 1;
			}
		}

		return out;
	}

	/**
	 * persistentFileIndex starts at 0 for each instance, so the first file ends in 000001. If the
	 * write throws, the file is not added to the list and the batch is only logged.
	 */
	private void savePersistentData(String token, String data) {
		if (persistentLocation == null) {
			Log.v(Config.TAG, "Cannot save events to disk, path is not defined");
			return;
		}
		persistentFileIndex += 1;
		// Names have the form prefix.token.NNNNNN, e.g. "lanviza-events.abc.000003";
		// getTokenFromFilename and updateFileNames both rely on the token sitting between the
		// first and last dot.
		String filename = persistentLocation.getAbsolutePath() + "/" + EVENTS_FILENAME_PREFIX + "." + token + "." + String.format("%06d", persistentFileIndex);
		Log.v(Config.TAG, "Writing " + data.length() + " bytes to disk at " + filename);
		try {
			FileUtils.writeEntireFile(filename, data.getBytes("UTF-8"));
			Log.v(Config.TAG, "Saved to disk " + data.getBytes().length + " bytes");
			// Appended at the end, so files are sent in the order they were saved.
			synchronized (lock) {
				persistentFilenames.add(filename);
			}
		} catch (Exception e) {
			Log.e(Config.TAG, "Could not save persistent data for token " + token, e);
		}
	}

	/**
	 * Keeps the serialized batch so it can be written to disk if the request fails.
	 */
	private class MemoryBatchHandler extends AsyncHttpResponseHandler {

		private String data;

		public MemoryBatchHandler(String data) {
			this.data = data;
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Runs after either success or failure and lets the loop issue the next request.
			waitingForResponse = false; // reset this flag
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Log.v(Config.TAG, "Failed to send some events over the wire, saving to disk");
			// failed to send stuff. save it on disk

			String token = EventQueue.this.session != null ? EventQueue.this.session.getToken() : EventQueue.ANONYMOUS_TOKEN;
			savePersistentData(token, data);

			// back off
			delayBetweenLoops = Math.min(2 * delayBetweenLoops, MAX_INTERVAL_BETWEEN_LOOPS);
		}
	}

	private class PersistentFileHandler extends AsyncHttpResponseHandler {

		private String filename;

		private PersistentFileHandler(String filename) {
			this.filename = filename;
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			Log.v(Config.TAG, "Successfully sent " + filename + " over the wire");
			// deleting the local file
			File file = new File(filename);
			// Deleting the file here, together with its removal from the list before sending,
			// means a successful file is not sent again.
			file.delete();

			delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// failed to send stuff. keep it on disk for later.
			Log.v(Config.TAG, "Failed to send " + filename + " over the wire, adding back to queue");
			super.onFailure(error, content);

			// return this file to the top of the list
			synchronized (lock) {
				// Putting it back at index 0 makes it the first file retried on the next
				// iteration.
				persistentFilenames.add(0, filename);
			}

			// back off
			delayBetweenLoops = Math.min(2 * delayBetweenLoops, MAX_INTERVAL_BETWEEN_LOOPS);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			waitingForResponse = false; // reset this flag
		}

	}

	private static String getTokenFromFilename(String filename) {
		String delim = "/" + EVENTS_FILENAME_PREFIX + ".";
		// For ".../lanviza-events.abc.000003" the token is "abc": the text after the last
		// "/lanviza-events." up to the next dot. A token containing a dot would be cut short.
		int pos = filename.lastIndexOf(delim);
		if (pos < 0) {
			Log.e(Config.TAG, "Could not parse token from " + filename);
			return null;
		}
		pos += delim.length();
		int pos2 = filename.indexOf('.', pos);
		// indexOf returns -1 when no dot follows the token, as in ".../lanviza-events.abc", so
		// that name gives null.
		if (pos2 > 0) {
			return filename.substring(pos, pos2);
		} else {
			Log.e(Config.TAG, "Could not parse token from " + filename);
			return null;
		}
	}

	private class BackgroundThread extends Thread {
		private boolean quit = false;
		private boolean forceFlush = false;

		public BackgroundThread() {
			super("lanviza-event-manager");
		}

		/**
		 * The flag is raised before the request so the loop stays idle until the handler finishes.
		 * On an exception the flag is cleared, because no handler will run.
		 */
		private void sendPersistentFile(String filename) {
			try {
				String data = FileUtils.readEntireFile(filename);
				String token = getTokenFromFilename(filename);
				waitingForResponse = true;
				restClient.addEvents(Config.BUILD, token, data, new PersistentFileHandler(filename));
			} catch (Exception e) {
				waitingForResponse = false;
				Log.e(Config.TAG, "Exception while reading persistent file " + filename, e);
			}
		}

		/**
		 * An empty list returns without raising the flag. Without a session the batch goes to disk
		 * under the anonymous token, to be renamed later.
		 */
		private void sendEvents(List<Event> e) {
			try {
				if (e.size() == 0) {
					return;
				}
				JSONArray array = toJSONArray(e);
				JSONObject container = new JSONObject();
				container.put(EVENTS, array);
				String data = container.toString();

				if (EventQueue.this.session == null) {
					Log.v(Config.TAG, "Session has not been started, saving this batch to disk under token " + ANONYMOUS_TOKEN);
					savePersistentData(ANONYMOUS_TOKEN, data);
					return;
				}

				waitingForResponse = true; // will be reset by the handler

				AsyncHttpResponseHandler responseHandler = new MemoryBatchHandler(data);

				restClient.addEvents(Config.BUILD, session.getToken(), data, responseHandler);
			} catch (Exception ex) {
				Log.e(Config.TAG, "Failed to send events over the wire", ex);
				waitingForResponse = false;
			}
		}

		/**
		 * Uses the same trigger as online sending, but writes each batch to disk under the current
		 * token.
		 */
		private void singleLoopOfflineMode(){
			// Only save events on disk.

			try {
				List<Event> chunk = null;

				synchronized (lock) {
					// forceFlush covers only one batch. With 120 events and a flush, 50 go now, 50
					// more go next loop because 70 ≥ 50, and 20 wait for more events or another
					// flush.
					if (forceFlush || pendingEvents.size() >= MAX_BATCHED_EVENTS) {

						Log.d(Config.TAG, "There are " + pendingEvents.size() + " events in memory, sending out a batch of " + MAX_BATCHED_EVENTS);

						forceFlush = false;
						chunk = splice(MAX_BATCHED_EVENTS);
					}
				}

				if (chunk != null) {
					JSONArray array = toJSONArray(chunk);
					JSONObject container = new JSONObject();
					container.put(EVENTS, array);
					String data = container.toString();

					String token = EventQueue.this.session != null ? EventQueue.this.session.getToken() : EventQueue.ANONYMOUS_TOKEN;

					// Save events to disk.
					savePersistentData(token, data);
				}
			} catch (Exception e){
				Log.e(Config.TAG, "Failed to save events to disk", e);
			}
		}

		/**
		 * Works in priority order: spill memory to disk if files are waiting, then send the oldest
		 * file, else send a memory batch. At most one request starts per call.
		 */
		private void singleLoop() {

			synchronized (lock) {
				// With files still waiting, a full batch goes to disk, appended behind them, so
				// memory does not fill while the backlog drains.
				if (persistentFilenames.size() > 0 && pendingEvents.size() >= MAX_BATCHED_EVENTS) {
					// we have too many events in disk and in memory
					// let us try to save some of those to disk

					Log.v(Config.TAG, "There are some events in memory, but there are still unflushed persistent files");

					try {
						List<Event> chunk = splice(MAX_BATCHED_EVENTS);

						JSONArray array = toJSONArray(chunk);
						JSONObject container = new JSONObject();
						container.put(EVENTS, array);
						String data = container.toString();

						String token = EventQueue.this.session != null ? EventQueue.this.session.getToken() : EventQueue.ANONYMOUS_TOKEN;
						savePersistentData(token, data);
					} catch (JSONException jsone) {
						Log.v(Config.TAG, "JSON Exception while storing events on disk", jsone);
					}
				}
			}

			if (restClient != null) {
				// we have a rest client
				String filename = null;
				synchronized (lock) {
					if (persistentFilenames.size() > 0) {
						Log.d(Config.TAG, "There are " + persistentFilenames.size() + " files on disk, waiting to be sent");
						filename = persistentFilenames.get(0);
						// With an anonymous file at the head, the early return also stops memory
						// events from being sent until updateFileNames renames it.
						if (filename.contains("anonymous")) {
							// we can't send these ones to the server
							Log.d(Config.TAG, "Can't send anonymous file to the server, waiting to be renamed");
							return;
						} else {
							// remove from the queue, added back if the
							// request fails
							persistentFilenames.remove(0);
						}
					}
				}

				if (filename != null) {
					sendingEventsFromDisk = true;
					sendPersistentFile(filename);
					return;
				}
			}

			List<Event> chunk = null;

			synchronized (lock) {
				if (forceFlush || pendingEvents.size() >= MAX_BATCHED_EVENTS) {

					Log.d(Config.TAG, "There are " + pendingEvents.size() + " events in memory, sending out a batch of " + MAX_BATCHED_EVENTS);

					forceFlush = false;
					chunk = splice(MAX_BATCHED_EVENTS);
				}
			}

			if (chunk != null) {
				// This flag is used only to log the switch from disk files back to memory batches.
				if (sendingEventsFromDisk) {
					sendingEventsFromDisk = false;
					Log.d(Config.TAG, "All persistent events from disk have been sent to server");
				}
				sendEvents(chunk);
			}
		}

		public void flush() {
			// The lock below only guards reading the size for the log message.
			forceFlush = true; // hint to the thread to bypass logic and work as
								// fast as
								// possible

			synchronized (lock) {
				Log.d(Config.TAG, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
			}
		}

		/**
		 * An interrupt just ends the sleep early; the loop carries on.
		 */
		private void safeSleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException ie) {
			}
		}

		@Override
		public void run() {
			Log.d(Config.TAG, "Starting event uploader background thread");
			while (true) {
				if (quit) {
					return;
				}

				// While a response is pending, the iteration is skipped but still sleeps.
				if (!waitingForResponse) {
					final Options currentOptions = EventQueue.this.options;
					// Null options mean online. Offline mode, or Wi-Fi-only with no Wi-Fi, only
					// writes to disk.
					if (offlineMode || (currentOptions != null && currentOptions.isDataOnlyWifiEnabled() && !NetworkStatus.hasWifi())) {
						singleLoopOfflineMode();
					} else {
						singleLoop();
					}
				}
				safeSleep(delayBetweenLoops);
			}
		}

		public void quit() {
			// Takes effect at the next iteration check, after the current sleep.
			quit = true;
		}

		/**
		 * Renames each anonymous file and replaces its entry in place, so queue order is kept.
		 */
		public void updateFileNames(String token) {
			Log.v(Config.TAG, "Update saved file names with new token (" + token + ")");
			synchronized (lock) {
				// update file name
				for (int i = 0; i < persistentFilenames.size(); i++) {
					String filename = persistentFilenames.get(i);

					if (filename.contains("anonymous")) {
						File file = new File(filename);
						// The last dot-separated part is the counter, so
						// ".../lanviza-events.anonymous-123.000003" becomes
						// ".../lanviza-events.<token>.000003".
						String[] fileNameParts = filename.split("\\.");
						String renameTo = file.getParent() + "/" +
								EVENTS_FILENAME_PREFIX + "." + token + "." + fileNameParts[fileNameParts.length - 1];
						Log.v(Config.TAG, "Found matching event file, renaming to " + renameTo);
						file.renameTo(new File(renameTo));
						// Removing and re-adding at i keeps the entry at the same position, so the
						// loop index stays valid.
						persistentFilenames.remove(i);
						persistentFilenames.add(i, renameTo);
					}
				}
			}
		}

	}
}
