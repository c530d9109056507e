/*
 * Exposes the device file system, the app's bundled assets and MIME lookups to JavaScript running
 * in a WebView, with each public method taking paths as plain strings and returning simple values
 * or JSON text. Most failures are caught, stored in lastError for getLastError to report, and
 * signalled by false or null, while createNewFile, createTempFile and read rethrow them as Error.
 * The batch copy, unzip and zip run on their own threads and announce completion through
 * webView.fireEvent. The batch copy also publishes progress in volatile fields that
 * getBackgroundStatus polls and cancelCopyInBackground can stop. File observers are kept in a map
 * under caller-chosen ids so that stopObserver can find them later.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSFiles {
    /**
     * Kept as AdvancedWebView for fireEvent. It is also the source of the Context used for assets,
     * the content resolver and directory lookups.
     */
    private AdvancedWebView webView;
    private final AssetManager assets;
    /**
     * Holds the most recent recorded failure. No method resets it on success, so getLastError may
     * report an error from an earlier, unrelated call.
     */
    private Throwable lastError;

    public JSFiles(WebView aWebView) {
        // The cast throws ClassCastException if the given WebView is not an AdvancedWebView.
        webView = (AdvancedWebView) aWebView;
        assets = webView.getContext().getAssets();
    }
    @JavascriptInterface
    public String list (String path) {
        File file = new File(path);
        // These are bare entry names, not full paths. File.list returns null when the path is not
        // a readable directory, and the result is then "[]".
        String[] list = file.list();

        JSONArray ja = new JSONArray();
        if (list != null)
            for (int i=0; i < list.length; i++)
                try {
                    ja.put(i, list[i]);
                } catch (JSONException e) {
                }
        return ja.toString();
    }
    @JavascriptInterface
    public String listAssets (String path) {
        try {
            String[] list = assets.list(path);
            // A null or empty listing gives "[]", the same answer as an IOException, so the caller
            // cannot tell them apart.
            if (list == null || list.length == 0)
                return "[]";
            JSONArray ja = new JSONArray();
            for (int i=0; i < list.length; i++)
                try {
                    ja.put(i, list[i]);
                } catch (JSONException e) {
                }
            return ja.toString();
        } catch (IOException e) {
            Log.e("JSFiles", "listAssets", e);
            return "[]";
        }
    }
    @JavascriptInterface
    public boolean exists (String path) {
        return new File(path).exists();
    }
    @JavascriptInterface
    public String getName (String path) {
        return new File(path).getName();
    }
    @JavascriptInterface
    public boolean isFile (String path) {
        return new File(path).isFile();

    }
    @JavascriptInterface
    public boolean isDirectory (String path) {
        return new File(path).isDirectory();
    }
    @JavascriptInterface
    public boolean canRead (String path) {
        return new File(path).canRead();
    }
    @JavascriptInterface
    public boolean canWrite (String path) {
        return new File(path).canWrite();
    }
    @JavascriptInterface
    public boolean delete (String path) {
        return new File(path).delete();
    }
    @JavascriptInterface
    public long lastModified (String path) {
        // Returns 0 when the file does not exist or cannot be read, so 0 is also the "missing"
        // answer.
        return new File(path).lastModified();
    }
    @JavascriptInterface
    public long length (String path) {
        // Returns 0 for a missing file, and the value for a directory is not meaningful.
        return new File(path).length();
    }
    @JavascriptInterface
    public boolean mkdir(String path) {
        // Fails (false) when the parent directory is missing. Use mkdirs to create the whole
        // chain.
        return new File(path).mkdir();
    }
    @JavascriptInterface
    public boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }
    @JavascriptInterface
    public boolean rename(String path,String newPath) {
        // renameTo reports failure as false rather than throwing and does not set lastError.
        return new File(path).renameTo(new File(newPath));
    }
    @JavascriptInterface
    public boolean setLastModified(String path, long time) {
        return new File(path).setLastModified(time);
    }
    @JavascriptInterface
    public String getLastError() {
        // toString gives the exception class name followed by its message. Null means nothing has
        // failed since this object was created.
        return lastError != null ? lastError.toString() : null;
    }
    @JavascriptInterface
    public boolean createNewFile(String path) {
        try {
            // Returns false when the file already exists. An IOException is recorded and rethrown
            // as Error, so JavaScript sees an exception rather than false.
            return new File(path).createNewFile();
        } catch (IOException e) {
            lastError = e;
            throw new Error(e);
        }
    }
    @JavascriptInterface
    public String createTempFile(String prefix, String suffix, String directory) {
        try {
            // A null directory makes File.createTempFile use the default temporary directory. The
            // returned string is the new file's full path.
            return File.createTempFile(prefix, suffix, directory == null ? null : new File(directory)).toString();
        } catch (IOException e) {
            lastError = e;
            throw new Error(e);
        }
    }
    @JavascriptInterface
    public boolean copy(String from, String to) {
        try {
            File srcFile = new File(from);
            File dstFile = new File(to);
            File dstParent = dstFile.getParentFile();
            // Missing parent folders are created first so that the destination can be opened. A
            // directory source goes through copyFolder, anything else through copyFile.
            if (dstParent != null && !dstParent.exists())
                dstParent.mkdirs();
            if (srcFile.isDirectory())
                IOUtils.copyFolder(srcFile, dstFile);
            else
                IOUtils.copyFile(srcFile, dstFile);
            return true;
        } catch (Throwable e) {
            lastError = e;
            Log.e("JSFiles", "copy", e);
            return false;
        }
    }
    @JavascriptInterface
    public boolean copyAssets(String from, String to) {
        try {
            File dstFile = new File(to);
            // A path whose asset listing has entries is copied recursively. Any other path is
            // treated as a single asset file.
            if (isAssetDir(from))
                copyAssetDir(from, dstFile);
            else 
                copyAssetFile(from, dstFile);
            return true;
        } catch (Throwable e) {
            lastError = e;
            Log.e("JSFiles", "copyAssets", e);
            return false;
        }
    }
    @JavascriptInterface
    public boolean isAssetDir(String path) {
        try {
            String[] list = assets.list(path);
            if (list == null)
                Log.i("JSFiles", "assets.list returns null for " + path);
            // True only for a non-empty listing. Any exception counts as "not a directory".
            return list != null && list.length != 0;
        } catch (Throwable e) {
            return false;
        }
    }
    @JavascriptInterface
    public boolean isAssetFile(String path) {
        try {
            // The stream is opened only to test that the asset exists and is closed at once. Any
            // failure means false.
            InputStream is = assets.open(path);
            is.close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
    /**
     * Mirrors an asset folder under the destination directory. Asset paths are joined with "/"
     * whatever the platform separator, and each child is classified again with isAssetDir before
     * recursing or copying.
     */
    private void copyAssetDir(String from, File to) throws IOException {
        to.mkdirs();
        String[] list = assets.list(from);
        if (list == null) 
            return;
        for (String sub : list) {
            String sFrom = from + "/" + sub;
            File fTo = new File(to, sub);
            if (isAssetDir(sFrom))
                copyAssetDir(from + "/" + sub, fTo);
            else 
                copyAssetFile(sFrom, fTo);
        }
    }
    private void copyAssetFile(String from, File to) throws IOException {
        // Creates the destination's parent chain so that FileOutputStream can open a file inside
        // new folders.
        to.getParentFile().mkdirs();
        InputStream is = assets.open(from);
        OutputStream os = new FileOutputStream(to);
        IOUtils.copyStream(is, os);
    }
    @JavascriptInterface
    /** Copies file or folder into the destination folder */
    public boolean copyIntoFolder(String from, String to) {
        try {
            File srcFile = new File(from);
            File folder = new File(to);
            IOUtils.copyIntoFolder(srcFile, folder);
            return true;
        } catch (Throwable e) {
            lastError = e;
            return false;
        }
    }
    @JavascriptInterface
    public boolean copyUriToFile(String from, String to) {
        try {
            // Expects a URI string such as a content or file URI, which is opened through the
            // content resolver. The parent folder of the destination is not created here.
            Uri uri = Uri.parse(from);
            InputStream is = webView.getContext().getContentResolver().openInputStream(uri );
            OutputStream os = new FileOutputStream(to);
            IOUtils.copyStream(is, os);
            return true;
        } catch (Throwable e) {
            lastError = e;
            return false;
        }
    }
    // copy in background facility
    private volatile boolean copyCancelled = false;
    /**
     * Progress fields for copyInBackground. They are written by the worker thread and read by
     * getBackgroundStatus on the JavaScript bridge thread, and volatile makes each read see the
     * latest write. copyCancelled above is the stop flag.
     */
    private volatile int bsFilesTotal = 0;
    private volatile int bsFilesCopied = 0;
    private volatile String bsFileName = null;
    private volatile long bsFileSize = 0;
    private volatile long bsFileBytesCopied = 0;
    private volatile long bsTotalBytesCopied = 0;
    private volatile boolean bsFinished = false;
    private volatile Throwable bsError = null;
    @JavascriptInterface
    public String getBackgroundStatus() {
        // Falls back to "{}" if building the JSON fails. The fileName key is absent while
        // bsFileName is null, because org.json drops keys put with a null value.
        String jsonStatus = "{}";
        try {
            JSONObject jo = new JSONObject();
            jo.put("finished", bsFinished);
            if (bsError != null)
                jo.put("error", bsError.toString());
            jo.put("filesTotal", bsFilesTotal);
            jo.put("filesCopied", bsFilesCopied);
            jo.put("fileName", bsFileName);
            jo.put("fileSize", bsFileSize);
            jo.put("fileBytesCopied", bsFileBytesCopied);
            jo.put("totalBytesCopied", bsTotalBytesCopied);
            jsonStatus = jo.toString();
        } catch (JSONException e) {
        }
        return jsonStatus;
    }
    @JavascriptInterface
    public void copyInBackground(final String json) {
        // Resets every status field before the thread starts, so a poll made immediately
        // afterwards shows a fresh, unfinished run and not the previous run's result.
        copyCancelled = false;
        bsFinished = false;
        bsFilesTotal = 0;
        bsFilesCopied = 0;
        bsFileName = null;
        bsFileSize = 0;
        bsFileBytesCopied = 0;
        bsTotalBytesCopied = 0;
        bsError = null;
        new Thread(new Runnable(){
            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                	// The input must be a JSON array of objects with string fields "src" and
                	// "dst", for example [{"src":"/a/x.txt","dst":"/b/x.txt"}]. A malformed entry
                	// throws and ends the whole batch, and files already copied stay in place.
                	JSONArray ja = new JSONArray(json);
                	int	n = ja.length();
                	bsFilesTotal = n;
                    bsTotalBytesCopied = 0;
                	// Cancellation is checked before each file as well as inside the byte loop.
                	for (int i=0; i < n && !copyCancelled; i++) {
                    	JSONObject jo = ja.getJSONObject(i);
                        String src = jo.getString("src");
                        String dst = jo.getString("dst");
                        File srcFile = new File(src);
                        File dstFile = new File(dst);
                        File dstParent = dstFile.getParentFile();
                        // Only regular files are accepted, so a directory or a missing source
                        // aborts the batch with this exception.
                        if (!srcFile.isFile())
                            throw new FileNotFoundException("Not an existing file: " + srcFile.toString());
                        if (dstParent != null && !dstParent.exists()) {
                            dstParent.mkdirs();
                            // A newly created parent folder is made readable by everyone and
                            // writable by its owner.
                            dstParent.setReadable(true, false);
                            dstParent.setWritable(true);
                        }
                        bsFileName = srcFile.getName();
                        bsFileSize = srcFile.length();
                        bsFileBytesCopied = 0;
                		// Copies in 16 KiB chunks and updates bsFileBytesCopied after each one, so
                		// polls see progress partway through a file.
                		byte[] buf = new byte[16 * 1024];
                		try (InputStream is = new FileInputStream(srcFile); OutputStream os = new FileOutputStream(dstFile)) {
                			// Checking the flag per chunk means a cancel takes effect within one
                			// buffer's worth of bytes.
                			while (!copyCancelled) {
                				int nb = is.read(buf);
                				if (nb <= 0)
                					break;
                				os.write(buf, 0, nb);
                                bsFileBytesCopied += nb;
                			}
                		}
                        // Runs after try-with-resources has closed both streams, so the partly
                        // written destination can be deleted. Totals grow only for files that
                        // finished copying.
                        if (copyCancelled)
                            dstFile.delete();
                        else {
                            bsTotalBytesCopied += bsFileBytesCopied;
                            bsFilesCopied++;
                        }
                	}
                } catch (Throwable e) {
                    Log.e("JSFiles", "error", e);
                    bsError = e;
                }
                // Set on both the success and the error path, before the event fires, so a poll
                // made after the event sees finished true.
                bsFinished = true;
                // fire a JS event
                try {
                    JSONObject res = new JSONObject();
                    // The count reports files fully copied. For a cancelled or failed run it is
                    // less than the number requested.
                    res.put("count", bsFilesCopied);
                    if (bsError != null)
                        res.put("error", bsError.toString());
                    webView.fireEvent("CopyInBackgroundFinished", res.toString());
                } catch (Throwable e) {
                    Log.e("JSFiles", "res error", e);
                }
            }
        }).start();
    }
    @JavascriptInterface
    public void cancelCopyInBackground() {
        // Only raises the flag. The worker notices it at the next chunk or file, deletes the
        // current partial file, and still marks itself finished and fires its event.
        copyCancelled = true;
    }
    @JavascriptInterface
    public String read(String from) {
    	InputStream is = null;
		try {
			File file = new File(from);
			long length = file.length();
			// A file longer than Integer.MAX_VALUE bytes cannot fit in one array, so null is
			// returned.
			if (length > Integer.MAX_VALUE) return null; // buffer size exceed
			int fileSize = (int) length;
			is = new FileInputStream(from);
			byte[] buf = new byte[fileSize];
			// The buffer is sized to the file. An empty file gives a zero-length buffer, read
			// returns 0, and the result is "". Bytes are decoded with the platform default
			// charset.
			int n = is.read(buf);
			return new String(buf, 0, n);
		} catch (Throwable e) {
			lastError = e;
			// Failures are recorded and rethrown as Error, so JavaScript sees an exception.
			throw new Error(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Throwable e2) {
					lastError = e2;
					// Because this return sits in finally, a failed close replaces either the read
					// result or the Error thrown above with null.
					return null;
				}
		}
    }
    @JavascriptInterface
    public boolean write(String to, String from) {
    	OutputStream os = null;
    	try {
			// FileOutputStream truncates an existing file. getBytes encodes with the platform
			// default charset.
			os = new FileOutputStream(to);
			byte[] buf = from.getBytes();
			os.write(buf);
		} catch (Throwable e) {
			lastError = e;
			return false;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (Throwable e2) {
					lastError = e2;
					// A failed close returns false even when the write itself succeeded.
					return false;
				}
		}
		return true;
	}

    @JavascriptInterface
    public boolean append(String path, String text) {
        FileWriter writer = null;
        try {
            // Opens the file in append mode, creating it if it is missing. FileWriter encodes with
            // the platform default charset.
            writer = new FileWriter(path, true);
            writer.write(text);
        } catch (Throwable e) {
            lastError = e;
            return false;
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (Throwable e2) {
                    lastError = e2;
                    return false;
                }
        }
        return true;
	}

	@JavascriptInterface
    public String readAsset(String from) {
        try {
            InputStream is = webView.getContext().getAssets().open(from);
            // Decodes the asset explicitly as UTF-8, unlike read, which uses the default charset.
            // Any failure gives null, with the cause in lastError.
            return IOUtils.readInputStreamToString(is, "UTF-8");
        } catch (Throwable e) {
            lastError = e;
            return null;
        }
    }
    @JavascriptInterface
    public String extensionToMimeType(String extension) {
        // Takes an extension without the dot, for example "png" gives "image/png". Unknown
        // extensions give null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    @JavascriptInterface
    public String mimeTypeToExtension(String mimeType) {
        // The reverse lookup, for example "image/png" gives "png", or null when the type is
        // unknown.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
    @JavascriptInterface
    public String getExternalFilesDir() {
        // getExternalFilesDir needs API level 8 (FROYO). The null argument asks for the app's root
        // external files folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return webView.getContext().getExternalFilesDir(null).toString();
        else
            return null;
    }
    @JavascriptInterface
    public String getPublicDir(String category) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && category != null) {
            // Maps a category name onto an Environment constant. For example "pictures" becomes
            // DIRECTORY_PICTURES and is read by reflection, and any name without a matching static
            // field returns null.
            String sCategory = "DIRECTORY_" + category.toUpperCase();
            String sDirectory;
            try {
                Field field = Environment.class
                        .getDeclaredField(sCategory);
                sDirectory = (String) field.get(null);
            } catch (Throwable e) {
                return null;
            }
            return Environment.getExternalStoragePublicDirectory(sDirectory).toString();
        } else
            return null;
    }
    @JavascriptInterface
    public String getExternalDir() {
    	return Environment.getExternalStorageDirectory().toString();
    }
    @JavascriptInterface
    public String getRootDir() {
    	return Environment.getRootDirectory().toString();
    }
    @JavascriptInterface
    public String getFilesDir() {
    	return webView.getContext().getFilesDir().toString();
    }
    @JavascriptInterface
    public String copyFolder(String src, String dst) {
    	try {
    		IOUtils.copyFolder(new File(src), new File(dst));
    		return null;
    	} catch (Throwable e) {
    		return e.toString();
    	}
    }
    @JavascriptInterface
    public String readHex(String path, int offset, int length) {
        RandomAccessFile raf = null;
        try {
            StringBuffer sb = new StringBuffer();
            raf = new RandomAccessFile(path, "r");
            raf.seek(offset);
            byte[] buf = new byte[length];
            // n can be less than length near the end of the file. At or past the end, read returns
            // -1, the loop is skipped, and the result is "".
            int n = raf.read(buf);
            for (int i=0; i < n; i++) {
                // Masking with 0xFF turns a negative byte into 0..255 before the nibbles are
                // split. For example, byte -89 becomes 0xA7, which gives "A7".
                int b = buf[i] & 0xFF;
                sb.append("0123456789ABCDEF".charAt(b >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 0x0F));
            }
            return sb.toString();
        } catch (Throwable e) {
            lastError = e;
            return null;
        } finally {
            if (raf != null)
                try {
                    raf.close();
                } catch (Throwable e2) {
                }
        }
    }
    @JavascriptInterface
    public void share(String path, String mimeType) {
        // Sharing needs an Activity to start the chooser, so without one the call quietly does
        // nothing.
        Activity act = Utils.toActivity(webView.getContext());
        if (act == null)
            return;
        Class clsFileProvider;
        try {
            // The support-library FileProvider is looked up by name, so the method simply returns
            // when that class is not present.
            clsFileProvider = Class.forName("android.support.v4.content.FileProvider");
        } catch (ClassNotFoundException e) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri;
        try {
            // Uses the app's package name as the provider authority. Failures inside getUriForFile
            // arrive wrapped in InvocationTargetException and are logged before returning.
            uri = (Uri)clsFileProvider.getMethod("getUriForFile", Context.class, String.class, File.class).invoke(null, act, act.getPackageName(), new File(path));
        } catch (NoSuchMethodException e) {
            Log.e("JSFiles", "share", e);
            return;
        } catch (IllegalAccessException e) {
            Log.e("JSFiles", "share", e);
            return;
        } catch (InvocationTargetException e) {
            Log.e("JSFiles", "share", e);
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (mimeType == null) {
            // Guesses the type from the text after the last dot. For example "/sdcard/a.pdf" gives
            // "pdf" and then "application/pdf". A name with no usable extension, or an unknown
            // one, falls back to application/octet-stream.
            int p = path.lastIndexOf('.');
            if (p > 0) {
                String ext = path.substring(p + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        intent.setType(mimeType != null ? mimeType : "application/octet-stream");
        // NEW_TASK lets the intent start from a Context that is not tied to an existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(intent, null);
        act.startActivity(chooser);
    }
    /**
     * Maps each caller-chosen id to its observer. Keeping the reference here also keeps the
     * observer reachable while it is watching.
     */
    private final HashMap<String, FileObserver> observers = new HashMap<String, FileObserver>();
    @JavascriptInterface
    public void startObserver(final String path, int mask, final String id) {
        FileObserver observer = observers.get(id);
        // A repeated id is ignored, even if its path or mask differ from the first call.
        if (observer == null) {
            observer = new FileObserver(path, mask) {
                @Override
                public void onEvent(int eventCode, String eventPath) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("path", path);
                        jo.put("eventCode", eventCode);
                        jo.put("eventPath", eventPath);
                        String json = jo.toString();
                        webView.fireEvent("FileObserver." + id, json);
                    } catch (Throwable e) {
                        Log.e("JSFiles", "error", e);
                    }
                }
            };
            observers.put(id, observer);
            observer.startWatching();
            Log.i("JSFIles", "Starting observer for path=" + path + " and mask=" + mask);
        }
    }
    @JavascriptInterface
    public void stopObserver(String id) {
        FileObserver observer = observers.get(id);
        // An unknown id does nothing. Otherwise watching stops and the id becomes free for reuse.
        if (observer != null) {
            observer.stopWatching();
            observers.remove(id);
        }
    }
    @JavascriptInterface
    public void unzip(final String zip, final String folder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // error and count feed the unzipFinished event, which fires whether or not
                // extraction succeeded.
                String error = null;
                int count = 0;
                try {
                    File dstFolder = new File(folder);
                    dstFolder.mkdirs();
                    ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
                    try {
                        for (;;) {
                            ZipEntry ze = zis.getNextEntry();
                            if (ze == null)
                                break;
                            String name = ze.getName();
                            File file = new File(dstFolder, name);
                            // Every entry must resolve canonically inside the destination folder.
                            // A name such as "../x" resolves outside it and aborts the whole
                            // unzip, leaving earlier entries already extracted.
                            if (!file.getCanonicalPath().startsWith(dstFolder.getCanonicalPath() + File.separator))
                                throw new IOException("Entry outside the folder: " + name);
                            if (ze.isDirectory()) {
                                file.mkdirs();
                                continue;
                            }
                            // Creates parent folders for entries whose directory entries are
                            // missing from the archive or come later.
                            file.getParentFile().mkdirs();
                            IOUtils.copyStream(zis, new FileOutputStream(file), false, true);
                            // Only file entries are counted, not directories.
                            count++;
                        }
                    } finally {
                        zis.close();
                    }
                } catch (Throwable e) {
                    error = e.toString();
                } 
                try {
                    JSONObject jo = new JSONObject();
                    if (error != null)
                        jo.put("error", error);
                    jo.put("count", count);
                    jo.put("folder", folder);
                    jo.put("zip", zip);
                    webView.fireEvent("unzipFinished", jo.toString());
                } catch (Throwable e) {
                }
            }
        }).start();
        
    }
    /**
     * Walks the folder recursively and adds only regular files, so empty directories produce no
     * entry. Each entry name is the absolute path minus its first skipCount characters.
     */
    private void zipFolderContent(File folder, ZipOutputStream zos, int skipCount) throws IOException {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (int i=0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory())
                zipFolderContent(file, zos, skipCount);
            else {
                String name = file.getAbsolutePath().substring(skipCount);
                Log.i("JSFiles", "Zipping " + name);
                InputStream is = new FileInputStream(file);
                try {
                    zos.putNextEntry(new ZipEntry(name));
                    IOUtils.copyStream(is, zos, false, false);
                    zos.closeEntry();
                } finally {
                    is.close();
                }
            }
        }
    }
    @JavascriptInterface
    public void zip(final String folder, final String zip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    File srcFolder = new File(folder);
                    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
                    try {
                        // The +1 also drops the separator after the folder. For example, "/data/x"
                        // has 7 characters, so skipCount is 8 and "/data/x/a/b.txt" becomes
                        // "a/b.txt".
                        int skipCount = srcFolder.getAbsolutePath().length() + 1;
                        zipFolderContent(srcFolder, zos, skipCount);
                        // finish writes the archive's central directory before the stream is
                        // closed.
                        zos.finish();
                    } finally {
                        zos.close();
                    }
                } catch (Throwable e) {
                    error = e.toString();
                } 
                try {
                    JSONObject jo = new JSONObject();
                    if (error != null)
                        jo.put("error", error);
                    jo.put("folder", folder);
                    jo.put("zip", zip);
                    // Unlike unzipFinished, this event reports no count, only the paths and any
                    // error.
                    webView.fireEvent("zipFinished", jo.toString());
                } catch (Throwable e) {
                }
            }
        }).start();
        
    }
}
