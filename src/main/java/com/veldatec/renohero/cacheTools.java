/*
 * Static helpers that keep named cache entries as files under the app cache directory, one file
 * per tag at appcache/<tag>.cache. Each method rebuilds that path from the tag and creates the
 * appcache folder if needed, so callers pass only a Context and a tag. Writes replace any existing
 * file, and reads throw when the entry is missing.
 */
package com.veldatec.renohero;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

public class cacheTools {
    /**
     * Gives the full path for a tag, for callers that decode the file themselves; for example, tag
     * "x" gives <cache dir>/appcache/x.cache.
     */
    public static String getCacheAbsFileName(Context c, String tag) {
        String uDir = makeCacheFolder(c);
        return uDir + "/" + tag + ".cache";
    }

    public static String getCachedFileName(String url) {
        String t = url;
        if (url.startsWith("http")) {
            t = url.substring(url.indexOf("://") + 3);
        }
        return t.replaceAll("[\\$%\\^&\\*\\,\\.\\:\\;/]", "_");
    }

    private static String makeCacheFolder(Context c) {
        File cDir = c.getCacheDir();
        File uDir = new File(cDir.getPath() + "/appcache");
        if (!uDir.exists()) {
            // mkdir creates just this one level, with the app cache directory as its parent.
            uDir.mkdir();
        }
        return uDir.getPath();
    }

    public static boolean fileExist(Context c, String tag) {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        return tFile.exists();
    }

    public static void writeFile(Context c, String s, String tag) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        if (tFile.exists()) {
            tFile.delete();
        }
        FileWriter fw = new FileWriter(tFile);
        fw.write(s);
        fw.flush();
        fw.close();
    }


    public static String readFile(Context c, String tag) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        FileReader fr = new FileReader(tFile);
        String strLine;
        StringBuilder text = new StringBuilder();
        //Read File Line By Line
        BufferedReader bReader = new BufferedReader(fr);
        // readLine drops line endings, so a "\n" is added back after each line; the result
        // therefore ends with a newline, and "\r\n" endings come back as "\n".
        while ((strLine = bReader.readLine()) != null) {
            text.append(strLine + "\n");
        }
        fr.close();
        return text.toString();
    }

    public static void writeFileByte(Context c, byte[] b, String tag) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        if (tFile.exists()) {
            tFile.delete();
        }
        FileOutputStream fw = new FileOutputStream(tFile);
        fw.write(b);
        fw.close();
    }

    public static void writeFromStream(Context c, InputStream instream, String tag) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        if (tFile.exists()) {
            tFile.delete();
        }
        FileOutputStream fw = new FileOutputStream(tFile);
        // Copies in 1 KB chunks, writing only the count of bytes each read returned.
        byte[] b = new byte[1024];
        int bytesRead = 0;
        try {
            while ((bytesRead = instream.read(b)) != -1) {
                fw.write(b, 0, bytesRead);
            }
        } catch (Exception e) {
            // a download cut off part way leaves no partial file, so it is fetched again
            fw.close();
            tFile.delete();
            throw e;
        }
        fw.close();
    }

    public static FileInputStream getFileInputStream(Context c, String tag) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        return new FileInputStream(tFile);
    }


    public static byte[] readFileByte(Context c, String tag) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        FileInputStream fr = new FileInputStream(tFile);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = fr.read(b)) != -1) {
            bos.write(b, 0, bytesRead);
        }
        return bos.toByteArray();
    }

    public static void removeCache(Context c, String tag) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir + "/" + tag + ".cache");
        if (tFile.exists()) {
            tFile.delete();
        }
    }

    public static void removeAllCache(Context c) throws Exception {
        String uDir = makeCacheFolder(c);
        File tFile = new File(uDir);
        // Deletes only the direct children of appcache; the folder itself stays.
        for (File child : tFile.listFiles()) {
            child.delete();
        }
    }

}
