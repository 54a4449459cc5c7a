/*
 * Copies one file to another path in 1024-byte chunks, after checking that the source is a
 * readable regular file and that the destination is either a writable file that may be overwritten
 * or a new path whose parent directory is created if absent and must be writable. Every failed
 * check throws an IOException before any stream is opened.
 */
package de.galdenia.prod.sunbow.webapp.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * Copies a file using stream IO.
	 * @param source_name Path of source file.
	 * @param dest_name Path of destination file.
	 * @param overwrite Whether an existing destination file may be overwritten.
	 * @throws IOException
	 */
	public static void copy(String source_name,
	                        String dest_name,
	                        boolean overwrite) throws IOException {
		File source_file =      new File(source_name);
		File destination_file = new File(dest_name);
		FileInputStream source = null;
		FileOutputStream destination = null;
		byte[] buffer;
		int bytes_read;
	
		try {
			if (!source_file.exists() || !source_file.isFile()){
				throw new IOException("FileCopy: no such source file: "
					+ source_name);
			}
			if (!source_file.canRead()){
				throw new IOException("FileCopy: source file is "
					+ "unreadable: " + source_name);
			}
			// An existing destination must be a regular, writable file, and it is replaced only
			// when overwrite is true.
			if (destination_file.exists()){
				if (destination_file.isFile()) {
					if (!destination_file.canWrite()){
						throw new IOException("FileCopy: destination file is "
							+ "unwriteable: " + dest_name);
					}
					if (!overwrite){
						throw new IOException("FileCopy: copy cancelled.");
					}
				} else {
					throw new IOException("FileCopy: destination is not a "
						+ "file: " + dest_name);
				}
			} else {
				File parentdir = destination_file.getParentFile();
				if (!parentdir.exists()) {
					parentdir.mkdirs();
				}
				if (!parentdir.canWrite()){
					throw new IOException( "FileCopy: destination directory is " + "unwriteable: " + dest_name);
				}
			}
			source = new FileInputStream(source_file);
			destination = new FileOutputStream(destination_file);
			buffer = new byte[1024];
			while (true) {
				bytes_read = source.read(buffer);
				// read returns -1 at end of stream; each write uses only the bytes actually read,
				// so a final partial chunk of, say, 300 bytes writes 300, not 1024.
				if (bytes_read == -1) {break;}
				destination.write(buffer, 0, bytes_read);
			}
			// a failed close fails the copy
			destination.close();
			// Clearing the reference after a successful close keeps the finally block from closing
			// it again; after an earlier exception, the finally block closes both streams and
			// ignores close errors.
			destination = null;
		} finally {
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
				}
			}
			if (destination != null) {
				try {
					destination.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
