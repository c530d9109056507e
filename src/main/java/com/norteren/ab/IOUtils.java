/*
 * Static file and stream helpers: reading streams into strings or bytes, writing files, copying
 * streams, files and folder trees, deleting, counting and sizing trees, sorting file arrays and
 * zipping a tree. The tree methods recurse through File.listFiles and treat a null listing as "not
 * a readable folder". All stream copies go through the two copyStream overloads, which differ only
 * in who closes the streams.
 */
package com.norteren.ab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IOUtils {

	public static String readInputStreamToString(InputStream is, String encoding)
			throws IOException {
		InputStreamReader rdr = new InputStreamReader(is, encoding);
		return readerToString(rdr);
	}

	/**
	 * Reads 4096-char chunks until read returns -1 (a 0 also stops it), then closes the reader, so
	 * callers must not reuse it.
	 */
	public static String readerToString(Reader rdr) throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] buffer = new char[4096];
		for (;;) {
			int n = rdr.read(buffer);
			if (n <= 0)
				break;
			sb.append(buffer, 0, n);
		}
		rdr.close();
		return sb.toString();
	}

	public static void writeStringToFile(File file, String str, String encoding)
			throws IOException {
		OutputStreamWriter wrt = new OutputStreamWriter(new FileOutputStream(
				file), encoding);
		try {
			wrt.write(str);
		} finally {
			wrt.close();
		}
	}

	public static void writeBytesToFile(File file, byte[] bytes)
			throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/**
	 * Both streams are closed in the finally block even when a read or write throws; the result is
	 * the byte count, e.g. a 40000-byte input takes three reads and returns 40000.
	 */
	public static long copyStream(InputStream is, OutputStream os)
			throws IOException {
		long total = 0;
		byte[] buffer = new byte[16 * 1024];
		try {
			for (;;) {
				int n = is.read(buffer);
				if (n <= 0)
					break;
				os.write(buffer, 0, n);
				total += n;
			}
		} finally {
			is.close();
			os.close();
		}
		return total;
	}

	/**
	 * Closing here depends on the flags and happens only after a successful copy, so an exception
	 * leaves both streams open for the caller.
	 */
	public static long copyStream(InputStream is, OutputStream os,
			boolean closeInput, boolean closeOutput) throws IOException {
		long total = 0;
		byte[] buffer = new byte[16 * 1024];
		for (;;) {
			int n = is.read(buffer);
			if (n <= 0)
				break;
			os.write(buffer, 0, n);
			total += n;
		}
		if (closeInput)
			is.close();
		if (closeOutput)
			os.close();
		return total;
	}

	/**
	 * Read stream into the byte array.
	 * 
	 * @param is
	 *            input stream
	 * @return bytes read from the stream
	 * @throws IOException
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		// Reads to end of stream and leaves the stream open; closing it is up to the caller.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		return buffer.toByteArray();
	}

	/**
	 * Creates missing parent folders, then makes the parent and the copy readable by all users but
	 * writable (and the copy executable) by the owner only; an existing dst is overwritten.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null) {
			parent.mkdirs();
			parent.setReadable(true, false);
			parent.setWritable(true);
		}
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
			copyStream(in, out);
		}
		dst.setReadable(true, false);
		dst.setWritable(true);
		dst.setExecutable(true);
	}
	
	public static void copyIntoFolder(File src, File dst) throws IOException {
		dst.mkdirs();
		// The copy keeps the source's name: src /a/b.txt with dst /c gives /c/b.txt, and a folder
		// src brings its whole subtree.
		File dst1 = new File(dst, src.getName());
		if (src.isDirectory()) copyFolder(src, dst1); else copyFile(src, dst1);
	}

	public static void copyFolder(File src, File dst) throws IOException {
		if (!src.isDirectory())
			throw new IOException("Source is not a folder");
		if (!dst.isDirectory())
			dst.mkdirs();
		File[] list = src.listFiles();
		if (list != null)
			for (File f : list) {
				if (f.isDirectory()) {
					File dstFolder = new File(dst, f.getName());
					dstFolder.mkdir();
					copyFolder(f, dstFolder);
				} else
					copyFile(f, new File(dst, f.getName()));
			}
	}

	/**
	 * Deletes children depth-first and returns false at the first failure, leaving what was
	 * already deleted gone; a plain file has a null listing and is simply deleted.
	 */
	public static boolean deleteFolder(File folder) {
		File[] list = folder.listFiles();
		if (list != null)
			for (File f : list) {
				if (f.isDirectory()) {
					boolean deleted = deleteFolder(f);
					if (!deleted)
						return false;
				} else {
					boolean deleted = f.delete();
					if (!deleted)
						return false;
				}
			}
		boolean deleted = folder.delete();
		return deleted;
	}

	/**
	 * Counts regular files in the tree; a plain file gives 1 and a path that is neither file nor
	 * folder gives 0.
	 */
	public static int countFiles(File dir) {
		int count = 0;
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile())
					count += 1;
				else
					count += countFiles(f);
			}
		} else if (dir.isFile())
			count = 1;
		return count;
	}

	public static long countFilesSize(File dir) {
		long total = 0;
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile())
					total += f.length();
				else
					total += countFilesSize(f);
			}
		} else if (dir.isFile())
			total = dir.length();
		return total;
	}

	/**
	 * Totals shared across the recursive calls; numFolders includes the starting folder.
	 */
	public static class FileCounts {
		public int numFiles;
		public int numFolders;
	}

	public static FileCounts countFilesAndFolders(File dir, FileFilter filter) {
		FileCounts fc = new FileCounts();
		countFilesAndFolders(dir, filter, fc);
		return fc;
	}

	public static void countFilesAndFolders(File dir, FileFilter filter,
			FileCounts counts) {
		counts.numFolders++;
		// The filter applies at every level, so a rejected folder is neither counted nor
		// descended; a root with one accepted subfolder holding two files gives 2 folders and 2
		// files.
		File[] files = dir.listFiles(filter);
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					countFilesAndFolders(f, filter, counts);
				else
					counts.numFiles++;
			}
	}

	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_SIZE = 2;

	public static void sortFiles(File[] files, final int sortBy,
			final boolean ascending, final boolean foldersFirst) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (foldersFirst) {
					// Folders are ordered ahead of files before ascending is applied, so with
					// foldersFirst they stay first even in descending order.
					if (f1.isDirectory()) {
						if (f2.isFile())
							return -1;
					} else if (f2.isDirectory())
						return 1;
				}
				int result;
				switch (sortBy) {
				case SORT_BY_NAME:
					result = f1.toString().compareTo(f2.toString());
					break;
				case SORT_BY_SIZE:
					// The sign of the long difference is mapped to -1, 0 or 1, since the
					// difference itself cannot be returned as an int.
					long s = f1.length() - f2.length();
					if (s < 0)
						result = -1;
					else if (s > 0)
						result = 1;
					else
						result = 0;
					break;
				case SORT_BY_DATE:
					long v = f1.lastModified() - f2.lastModified();
					if (v < 0)
						result = -1;
					else if (v > 0)
						result = 1;
					else
						result = 0;
					break;
				default:
					// Arrays.sort does not call the comparator for fewer than two files, so a bad
					// sortBy only throws on larger arrays.
					throw new Error("Invalid sortBy argument to sortFiles");
				}
				if (!ascending)
					result = -result;
				return result;
			}
		});
	}

	/**
	 * Appends depth-first, adding each folder ahead of its contents when includeFolders is set;
	 * otherwise an empty folder adds nothing.
	 */
	public static void expandFolders(Collection<File> files,
			Collection<File> expanded, boolean includeFolders) {
		for (File f : files)
			if (f.isDirectory()) {
				if (includeFolders)
					expanded.add(f);
				File[] list = f.listFiles();
				if (list != null && list.length != 0)
					expandFolders(Arrays.asList(list), expanded, includeFolders);
			} else
				expanded.add(f);
	}

	/**
	 * Is file a descendant of the folder?
	 */
	public static boolean isDownTheTree(File folder, File file) {
		if (folder == null || file == null)
			return false;
		for (;;) {
			// getParentFile works on the path text only, so relative and absolute forms never
			// match and a file equal to folder gives false; /a/b/c under /a is true after two
			// steps.
			File parent = file.getParentFile();
			if (parent == null)
				break;
			if (parent.equals(folder))
				return true;
			file = parent;
		}
		return false;
	}

	public static void zipFileOrFolder(ZipOutputStream zos, File file, int prefixLen)
			throws IOException {
		if (file.isFile()) {
			ZipEntry ze = new ZipEntry(
					file.toString().substring(prefixLen));
			zos.putNextEntry(ze);
			FileInputStream fis = new FileInputStream(file);
			try {
				// The zip stream stays open so later entries can follow; the caller finishes and
				// closes it.
				copyStream(fis, zos, true, false);
			} finally {
				fis.close();
			}
		} else if (file.isDirectory()) {
			// Folders get no entry of their own; only the files inside them are written.
			File[] list = file.listFiles();
			if (list != null)
				for (File f : list) {
					zipFileOrFolder(zos, f, prefixLen);
				}
		}
	}

}
