/*
 * Static file helpers: create files and directories, test whether a path exists, append an
 * InputStream to a file while reporting progress, and write a string as GBK text.
 * write2SDTextFromInput keeps its running byte count in one static field that getDownloadedSize
 * reads. That counter starts from the file's current length, so a later call adds to what is
 * already on disk.
 */
package com.garrenor.yuexinba.download;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class FileUtils {
    /**
     * Shared by every write2SDTextFromInput call and read by getDownloadedSize. It is an int, so
     * the starting file length is cast down on entry.
     */
    private static int downloadedSize = 0;

    public static File creatSDFile(String fileName) throws IOException {
        File file = new File(fileName);
        // createNewFile leaves an existing file as it is and returns false, so callers get the
        // file either way and keep its content.
        file.createNewFile();
        return file;
    }

    public static File creatSDDir(String dirName) {
        File dir = new File(dirName);
        if (!dir.exists())
            dir.mkdir();

        return dir;
    }

    public static boolean isFileExist(String p_strPath) {
        File file = new File(p_strPath);
        return file.exists();
    }

    public static File write2SDTextFromInput(String path, InputStream input, DownloadBookItem item) {
        if (input == null) {
            return null;
        }

        // Seeding with the current length makes progress include bytes from an earlier partial
        // download, e.g. 4000 bytes on disk plus one 512-byte read gives 4512.
        downloadedSize = (int) com.garrenor.lib.FileUtils.getFileLength(path);
        FileOutputStream output = null;
        File file = null;

        try {
            file = creatSDFile(path);
            output = new FileOutputStream(file, true);
            // append the stream to the file
            byte[] buffer = new byte[512];
            int size = 0;
            while ((size = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, size);
                output.flush();
                downloadedSize += size;

                // record downloaded size
                item.setDownloaded_size(downloadedSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or write error returns null instead of the partly written file; both
            // streams are still closed in finally.
            file = null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return file;
    }

    public static File write2SDTextFromString(String path, String fileName, String strContent) {

        File file = null;
        BufferedWriter bw = null;
        try {
            creatSDDir(path);
            // path and fileName are joined with no separator, so path must already end with one.
            file = creatSDFile(path + fileName);

            // Opened without append, so existing content is replaced.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), "GBK");
            bw = new BufferedWriter(osw);
            bw.write(strContent);

            bw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            file = null;
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed close also yields null, since buffered text may not have reached the
                // file.
                file = null;
            }
        }
        return file;
    }

    public static int getDownloadedSize() {
        return downloadedSize;
    }

}
