/*
 * Builds the app's storage paths and provides small file helpers. Each directory getter uses
 * external storage when it is mounted and writable, and otherwise falls back to the app's internal
 * files directory. It creates the directory on each call, so callers can write into the returned
 * path at once. The temp and txt folders sit under the root from getCommonRootDir, while the
 * getOld* methods point at a folder named after Config.appName. Text writers encode through GBK
 * and report failure by returning null instead of throwing.
 */
package com.garrenor.lib;

import android.os.Environment;
import android.util.Log;

import com.garrenor.yuexinba.YueApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {
	/**
	 * Returns the older root, which is a Config.appName folder directly on external storage or
	 * inside internal files, always with a trailing slash.
	 */
	public static String getOldCommonDir() {
		String _Str = "";
		if (FileUtils.isSDCardExistAndCanWrite()) {
			_Str = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + Config.appName + "/";
		} else {
			_Str = YueApplication.getAppContext().getFilesDir().getPath()
					+ "/" + Config.appName + "/";

		}

		File _File = new File(_Str);
		if (!_File.exists()) {
			_File.mkdirs();
		}
		return _Str;
	}

	public static boolean isSDCardExistAndCanWrite() {
		boolean isExit = false;
		try {
			// Both checks are needed: a mounted card can still be read-only, and either call
			// failing is treated as not writable.
			isExit = (Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState()) && Environment
					.getExternalStorageDirectory().canWrite());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExit;
	}
	public static void hidePic() {
		// A .nomedia file tells the Android media scanner to skip the temp folder, so images
		// cached there stay out of galleries.
		FileUtils.creatSDFile(FileUtils.getTempDir() + "/.nomedia");
	}

	public static String getCommonRootDir() {
		String _Str = "";
		if (FileUtils.isSDCardExistAndCanWrite()) {
			// fallback path when the app-specific external directory is unavailable
			_Str = "/storage/sdcard0/" + Config.appName + "/";
			try {
				_Str = YueApplication.getAppContext().getExternalFilesDir("").getPath() + "/";
			} catch (Throwable s) {

			}
		} else {
			// When no writable card is present, internal storage is used, so the root is always a
			// usable directory path ending in a slash.
			_Str = YueApplication.getAppContext().getFilesDir().getAbsolutePath()
					+ "/";

		}

		File _File = new File(_Str);
		if (!_File.exists()) {
			_File.mkdirs();
		}
		return _Str;

	}

	/**
	 * Maps a source path to a temp file named "p", then the path's hashCode, then its last
	 * segment, so "x/a.jpg" becomes something like temp/p<hash>a.jpg. Different full paths with
	 * the same file name stay apart unless their hashes collide.
	 */
	public static String getTempPath(String _Path) {
		// A null path, or one ending in "/", has no file name to reuse and is returned unchanged.
		if (_Path != null && _Path.length() > _Path.lastIndexOf("/") + 1) {
			String _FName = _Path.substring(_Path.lastIndexOf("/") + 1,
					_Path.length());
			return FileUtils.getTempDir() + "/p" + _Path.hashCode() + _FName;
		}
		return _Path;
	}

	public static String getTempDir() {
		String tempDir = FileUtils.getCommonRootDir() + "temp/";
		File _File = new File(tempDir);
		if (!_File.exists()) {
			_File.mkdirs();
		}
		return tempDir;
	}

	public static String getOldTxtDir() {
		return FileUtils.getOldCommonDir() + ".txt/";
	}

	public static String getOldTxtDirSecond() {
		return FileUtils.getOldCommonDir() + "txt/";
	}

	public static String getTxtDir() {
		String txtDir = FileUtils.getCommonRootDir() + "txt/";
		File _File = new File(txtDir);
		if (!_File.exists()) {
			_File.mkdirs();
		}
		return txtDir;
	}

	/**
	 * Returns the text after the last "/", the whole string if there is none, or "" for a trailing
	 * slash. The caller must rule out null first.
	 */
	private static String getTxtName(String _Path) {
		String _FName = "";
		if (_Path.length() > _Path.lastIndexOf("/") + 1) {
			_FName = _Path.substring(_Path.lastIndexOf("/") + 1, _Path.length());
		}
		return _FName;
	}

	public static String getTxtPath(String _Path) {
		String _TxtPath = "";
		// Null yields "", so callers can test the result without catching exceptions.
		if (_Path == null) {
			return _TxtPath;
		}
		String _FName = getTxtName(_Path);
		_TxtPath = FileUtils.getTxtDir() + _FName;
		return _TxtPath;
	}

	/**
	 * A missing file reports length 0, the same as an empty one.
	 */
	public static long getFileLength(String _Path) {
		long _Length = 0;
		File _File = new File(_Path);
		if (_File != null && _File.exists()) {
			_Length = _File.length();
		}
		return _Length;
	}

	//
	// 在SD卡上创建文件
	//
	public static File creatSDFile(String fileName) {
		File file = new File(fileName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	//
	// 在SD卡上创建目录
	//
	public static File creatSDDir(String dirName) {
		File dir = new File(dirName);

		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;

	}

	//
	// 判断文件是否存在
	//
	public static boolean isFileExist(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	//
	// 将一个InputStream里面的数据写入到SD卡中
	//
	public static File write2SDTextFromInput(String Path, InputStream input) {
		File file = null;
		OutputStreamWriter osw = null;
		InputStreamReader isr = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			file = creatSDFile(Path);
			osw = new OutputStreamWriter(new FileOutputStream(file), "GBK");
			bw = new BufferedWriter(osw);
			isr = new InputStreamReader(input, "GBK");
			br = new BufferedReader(isr);
			String line = "";
			while ((line = br.readLine()) != null) {
				bw.write(line);
				bw.newLine();
				// Flushing per line keeps written data on disk if a later read fails.
				bw.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, the partly written file is deleted and null is returned, so a
			// non-null result means the whole stream was copied.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			try {
				bw.flush();
				osw.flush();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				osw.close();
				bw.close();
				isr.close();
				br.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * The file path is path plus fileName with nothing between them, so path must end with a
	 * separator. On failure, agrs[0] receives the path and stack trace as an out-parameter, and
	 * the method returns null.
	 */
	public File write2SDTextFromString(String path, String fileName,
			String data, String[] agrs) {
		File rFile = null;
		BufferedWriter bw = null;
		try {
			FileUtils.creatSDDir(path);

			File file = FileUtils.creatSDFile(path + fileName);
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(
					file), "GBK");
			bw = new BufferedWriter(osw);
			bw.write(data);
			bw.flush();

			rFile = file;
		} catch (Exception e) {
			if (agrs != null && agrs.length > 0)
				agrs[0] = "path:" + path + "fileName:" + fileName
						+ Log.getStackTraceString(e);
			rFile = null;
		} finally {
			try {
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed close also counts as failure, because buffered data may not have
				// reached the file.
				rFile = null;
			}
		}
		return rFile;
	}

}
