/*
 * Holds one playlist's details and tracks, with two helpers that produce it. PlaylistLoader stores
 * a playlist as a private app file whose first line is the save time in milliseconds and whose
 * second line is the JSON. open reads only that header and remembers the file name; readPlaylist
 * then reopens the same file and parses line two; save writes both lines. The loader's public
 * volatile state can be set to CANCELLED from another thread, and none of its methods moves it
 * away again. PlaylistExpander turns parallel arrays into tracks and copies them into a new
 * Playlist in build.
 */
package com.calvira.djsiulakimilakuoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in the app's private files, PlaylistExpander
 * builds it from the lists of a player's resources.
 */
public class Playlist {
	public String id;
	public String title;
	public String author;
	public String description;
	public String artwork;
	public String genre;
	public String link;
	/**
	 * Passed as the last argument of every AudioItem that readPlaylist and PlaylistExpander
	 * create.
	 */
	public String pathPrefix;
	/**
	 * Final, so readPlaylist and PlaylistExpander.build fill this list in place rather than
	 * replacing it.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes one playlist file: a first line with the time it was saved, then the
	 * playlist as JSON. Reading and writing stop once the state is CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile so another thread can set CANCELLED while reading or writing runs;
		 * enter, finish and failed all leave CANCELLED in place, so a cancel sticks.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened or saved file was written, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Null when the no-argument constructor is used; only save reads it.
		 */
		private final Playlist playlist;
		/**
		 * Set by open and read by readPlaylist, so readPlaylist relies on open having been called
		 * on this loader first.
		 */
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the header of a saved playlist.
		 *
		 * @throws java.io.FileNotFoundException when no playlist is saved under that name
		 */
		public void open(Context context, String filename) throws IOException {
			// A cancelled loader returns without touching filename or timestamp.
			if (!enter(LoaderState.READING)) {
				return;
			}
			this.filename = filename;
			try (BufferedReader reader = reader(context, filename)) {
				// String.valueOf turns a missing first line, as in an empty file, into the text
				// "null", which fails parsing and is reported as a missing header; a first line of
				// "1000" gives a timestamp of 1000.
				timestamp = Long.parseLong(String.valueOf(reader.readLine()).trim());
				finish();
			} catch (NumberFormatException e) {
				throw failed(new IOException("No playlist header in " + filename, e));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		/**
		 * Reads the playlist of the opened file, or returns null once cancelled.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			if (!enter(LoaderState.READING)) {
				return null;
			}
			try (BufferedReader reader = reader(context, filename)) {
				// Skips the header line that open already parsed.
				reader.readLine();
				// A file without a second line becomes the text "null", which JSONObject rejects,
				// so it is reported as an unreadable playlist.
				JSONObject json = new JSONObject(String.valueOf(reader.readLine()));
				// Only id, tracks and each track's path are required: getString and getJSONArray
				// throw JSONException when they are absent, while every other key falls back to
				// null through optString.
				Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
				result.author = json.optString("author", null);
				result.description = json.optString("description", null);
				result.artwork = json.optString("artwork", null);
				result.genre = json.optString("genre", null);
				result.link = json.optString("link", null);
				result.pathPrefix = json.optString("pathPrefix", null);
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++) {
					// Checked before each track so a long list stops early; returning here skips
					// finish, so the state stays CANCELLED.
					if (isCancelled()) {
						return null;
					}
					JSONObject item = items.getJSONObject(i);
					result.tracks.add(new AudioItem(item.optString("title", null), item.optString("description", null),
							item.optString("type", null), item.getString("path"), result.pathPrefix));
				}
				finish();
				return result;
			} catch (JSONException e) {
				// JSON errors are wrapped so callers deal with IOException alone.
				throw failed(new IOException("Unreadable playlist in " + filename, e));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		/**
		 * Writes the playlist given at construction, dated now.
		 */
		public void save(Context context, String filename) throws IOException {
			try {
				// Unlike the readers, save reports cancellation by throwing
				// InterruptedIOException, which the IOException branch rethrows through failed
				// without replacing CANCELLED.
				if (!enter(LoaderState.WRITING)) {
					throw new InterruptedIOException("Saving cancelled");
				}
				// put with a null value removes the key, so unset fields are left out of the file
				// and come back as null through optString's fallback in readPlaylist.
				JSONObject json = new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("author", playlist.author)
						.put("description", playlist.description)
						.put("artwork", playlist.artwork)
						.put("genre", playlist.genre)
						.put("link", playlist.link)
						.put("pathPrefix", playlist.pathPrefix);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					if (isCancelled()) {
						throw new InterruptedIOException("Saving cancelled");
					}
					items.put(new JSONObject()
							.put("title", item.title)
							.put("description", item.description)
							.put("type", item.type)
							.put("path", item.path));
				}
				json.put("tracks", items);
				// One value serves as the header and, only once the write has succeeded, as
				// timestamp.
				long now = System.currentTimeMillis();
				// MODE_PRIVATE without append replaces any earlier file of that name; the writer
				// is closed before the state moves to DONE.
				try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
						StandardCharsets.UTF_8)) {
					writer.write(now + "\n" + json + "\n");
				}
				timestamp = now;
				finish();
			} catch (JSONException e) {
				throw failed(new IOException("Unable to write playlist " + filename, e));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		private static BufferedReader reader(Context context, String filename) throws IOException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
		}

		/**
		 * The first step of every public operation: refuses once cancelled, otherwise records what
		 * the loader is now doing.
		 */
		private boolean enter(LoaderState newState) {
			if (isCancelled()) {
				return false;
			}
			state = newState;
			return true;
		}

		/**
		 * Moves to DONE only when no cancel arrived during the work, so that cancel is not
		 * overwritten.
		 */
		private void finish() {
			if (!isCancelled()) {
				state = LoaderState.DONE;
			}
		}

		/**
		 * Returns the exception so callers can write throw failed(e); FAILED is recorded unless
		 * the loader was cancelled.
		 */
		private IOException failed(IOException e) {
			if (!isCancelled()) {
				state = LoaderState.FAILED;
			}
			return e;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}

	/**
	 * Builds a playlist from parallel lists of files, titles, descriptions and track types. A list
	 * shorter than the files leaves the missing entries null.
	 */
	public static class PlaylistExpander {
		/**
		 * These fields are copied into the playlist by build; pathPrefix must be set before
		 * expand, because expand hands each track the value it holds at that moment.
		 */
		public String author;
		public String description;
		public String artwork;
		public String genre;
		public String link;
		public String pathPrefix;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile, like the two flags below, so another thread can poll the state or cancel while
		 * expand runs.
		 */
		private volatile boolean started;
		private volatile boolean expanding;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			expanding = true;
			// cancelled is checked before each file, so a cancel keeps the tracks already added;
			// files a, b and c with titles {x} give the titles x, null and null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), entry(trackTypes, i), files[i], pathPrefix));
			}
			expanding = false;
			return this;
		}

		/**
		 * A null array or an index past its end yields null, which lets the parallel arrays be
		 * shorter than files or absent.
		 */
		private static String entry(String[] values, int index) {
			return (values != null && index < values.length) ? values[index] : null;
		}

		/**
		 * Builds from whatever expand collected, so a cancelled expansion still gives a playlist
		 * with its partial tracks; each call makes a new Playlist.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist(id, title);
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.genre = genre;
			playlist.link = link;
			playlist.pathPrefix = pathPrefix;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * After expand returns, isPending and isExpanding are both false.
		 */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isExpanding() {
			return expanding;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
}
