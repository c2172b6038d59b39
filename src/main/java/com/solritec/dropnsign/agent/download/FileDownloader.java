/*
 * Streams the resource at a URL into a new temporary file, copying it in chunks of splitSize bytes
 * through a buffered stream. If an observer is set, it gets onStart before the first read,
 * onProgress after each chunk, and onEnd after the last one. The three nested finally blocks close
 * the output streams and the input stream whether or not the copy succeeds. If a read or write
 * fails, onEnd is not called and the partly written temporary file stays on disk.
 */
package com.solritec.dropnsign.agent.download;

import com.solritec.dropnsign.agent.server.ServletSign;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {
	
	protected URL downloadURL;
	protected ServletSign.ProgressionObserver observer;
	protected int splitSize;

	public FileDownloader(URL downloadURL, ServletSign.ProgressionObserver observer) {
		// Uses a default chunk size of 2048 bytes.
		this(downloadURL, observer, 2048);
	}

	public FileDownloader(URL downloadURL, ServletSign.ProgressionObserver observer, int splitSize) {
		this.downloadURL = downloadURL;
		this.observer = observer;
		this.splitSize = splitSize;
	}

	public File download() throws IOException {
		URLConnection conn = downloadURL.openConnection();
		// getContentLength returns -1 when the server sends no length, and then no progress is
		// reported.
		long contentLength = conn.getContentLength();

		InputStream in = conn.getInputStream();
		try {
			File file = File.createTempFile("dsa", null);

			FileOutputStream fos = new FileOutputStream(file);
			try {
				OutputStream out = new BufferedOutputStream(fos);
				try {
					byte[] buffer = new byte[splitSize];
					int numRead;
					long numWritten = 0;
					if (observer != null) {
						observer.onStart();
					}
					while ((numRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, numRead);
						numWritten += numRead;
						if (observer != null && contentLength > 0) {
							// Gives the fraction done so far; for example, 4096 bytes written of
							// 10000 gives 0.4096.
							observer.onProgress((float) numWritten / contentLength);
						}
					}
					if (observer != null) {
						observer.onEnd();
					}
					return file;
				} finally {
					// Closing the buffered stream flushes its last bytes into fos before fos is
					// closed below.
					out.close();
				}
			} finally {
				fos.close();
			}
		} finally {
			in.close();
		}
	}

}
