package com.calvira.djsiulakimilakuoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL into a file over HTTP.
 */
public final class Downloader {

	/**
	 * Receives the size of a download and its progress.
	 */
	public interface DownloadListener {
		/** How many bytes to read between two progress reports. */
		int getBufferSize();

		/** Returns true to stop the download. */
		boolean onProgress(long downloadedBytes);

		/** The size announced by the server, or -1 when it announced none. */
		void setTotalBytes(long totalBytes);
	}

	private Downloader() {
	}

	/**
	 * Downloads {@code url} into {@code to}, following redirects. A stopped download leaves no
	 * file behind.
	 *
	 * @throws IOException on an HTTP error, a content type listed in {@code unacceptableMimeTypes}
	 * or a failed transfer
	 */
	public static void download(String url, File to, String accept, Collection<String> unacceptableMimeTypes,
			DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setInstanceFollowRedirects(true);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Error codes fail before the file is opened, so an error page never lands in the
			// target file.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after ';' are dropped and the type is lowercased, so "Text/HTML;
				// charset=utf-8" matches "text/html". Entries in the collection must be lowercase.
				String mimeType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
				}
			}
			listener.setTotalBytes(connection.getContentLengthLong());

			// The result of mkdirs is not checked; a missing directory shows up as the
			// FileOutputStream failing.
			File parent = to.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[8192];
				long downloaded = 0;
				// A report comes once at least getBufferSize bytes have arrived since the last
				// one. With full 8192-byte reads and a buffer size of 20000, the first report is
				// at 24576 and the next due at 44576.
				long nextReport = listener.getBufferSize();
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					downloaded += count;
					if (downloaded >= nextReport) {
						stopped = listener.onProgress(downloaded);
						nextReport = downloaded + listener.getBufferSize();
					}
				}
				// A last report with the full count follows unless a stop came earlier. Returning
				// true here still deletes the complete file.
				if (!stopped) {
					stopped = listener.onProgress(downloaded);
				}
			}
			// The streams are closed by now, so the partial file can be deleted.
			if (stopped) {
				to.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
