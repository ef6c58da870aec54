/*
 * Static helpers for files under an app storage root picked by a resource string: internal files
 * for the dedicated area, otherwise the app's external files dir. Every path is built by
 * getAbsoluteDirPath, which joins that root with a subdirectory name. Copy, import and export then
 * stream bytes in 1024-byte chunks between java.io files or content URIs. Name clashes are
 * resolved by putting "_n" before the extension through addSuffixToFilename, with at most 999
 * tries. Charset detection tries UniversalDetector first, then a round-trip test over three
 * Japanese encodings, and a shared static map remembers the charset used per file.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * FileUtilのうちFile Open/Save以外を受け持つクラス
 */
public class FileUtilMisc {
    private static final String logTag = "QESS-FileUtil";
    /**
     * Prefix put on a destination name when the copy target lies inside the source tree;
     * recursiveCopy skips any child whose name carries it, so the copy never descends into itself,
     * and execRecursiveCopy strips it at the end.
     */
    private static final String STOP_RECURSIVE = "_.STOP.RECURSIVE._";

    /**
     * Copies one file between areas. An empty new name keeps the old one, a change of extension is
     * refused with a toast, and a taken target becomes "a_1.txt", then "a_2.txt" and so on.
     */
    static void copyFile(Activity act, String currentArea, String name, String newArea, String newName) throws IOException {
        if (name==null || name.equals("") ) return;
        if (newName==null || newName.equals("") ) newName = name;
        if (FileUtilMisc.isFileTypeChanged(act, name, newName)) return;

        String currentDir = FileUtilMisc.getAbsoluteDirPath(act, currentArea);
        String newDir = FileUtilMisc.getAbsoluteDirPath(act, newArea);
        InputStream in = new FileInputStream(new File(currentDir, name));
        int n = 1;
        String wanted = newName;
        while (n<1000 && new File(newDir, newName).exists() ) newName = FileUtilMisc.addSuffixToFilename(wanted, "_"+n++);
        OutputStream out = new FileOutputStream(new File(newDir, newName));

        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * 選択されたQESSディレクトリ内のファイルを外部ディレクトリに出力する
     * @param act MainActivity
     * @param areaName QESSディレクトリ名
     * @param name ディレクトリ内のファイル名
     * @param outUri 出力ファイルURI
     * @throws Exception ファイルが指定されていない場合などに送出される
     */
    static void exportFile(Activity act, String areaName, String name, Uri outUri) throws Exception {
        // A null argument or empty name throws with a localized message, while a failed tree
        // lookup, document creation or stream open makes the method return without writing.
        if (areaName==null || outUri==null || name==null || name.equals("") ) {
            throw new IOException(act.getString(R.string.file_not_specified));
        }
        String dirPath = FileUtilMisc.getAbsoluteDirPath(act, areaName);
        InputStream in = new FileInputStream(new File(dirPath, name));

        // outUri has to be a tree URI from a directory picker; createFile then adds a new document
        // named after the source inside that tree.
        DocumentFile df = DocumentFile.fromTreeUri(act, outUri);
        if (df == null) return;
        df = df.createFile("", name);
        if (df== null) return;
        ContentResolver contentResolver = act.getContentResolver();
        OutputStream out = contentResolver.openOutputStream(df.getUri());
        if (out == null) return;
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * 外部ディレクトリ上のファイルをQESSディレクトリに読み込む
     * @param act MainActivity
     * @param inFile 外部ファイルのURI
     * @param qessDirAndName サブディレクトリ名を含むQESSディレクトリ名＋ファイル名
     */
    static void importFile(Activity act, Uri inFile, String qessDirAndName) throws IOException {
        if (inFile==null || qessDirAndName==null) {
            throw new IOException(act.getString(R.string.this_file_is_not_supported));
        }
        ContentResolver contentResolver = act.getContentResolver();
        InputStream in = contentResolver.openInputStream(inFile);
        if (in == null) return;

        // Splits "data/a.csv" at the last slash into directory "data" and name "a.csv". With no
        // slash, both parts stay empty.
        String qessDirectory = "";
        String qessFilename = "";
        int idx = qessDirAndName.lastIndexOf('/');
        if (idx >= 0) {
            qessDirectory = qessDirAndName.substring(0, idx);
            qessFilename = qessDirAndName.substring(idx + 1);
        }
        String dirPath = FileUtilMisc.getAbsoluteDirPath(act, qessDirectory);
        OutputStream out = new FileOutputStream(new File(dirPath, qessFilename));
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * 指定したフォルダの中に指定した文字列で始まるファイル名のリストを返す
     * @param act MainActivity
     * @param path 指定フォルダのパス
     * @param name ファイル名の先頭
     * @return File型のリスト
     */
    public static List<File> getFileListForName(Activity act, String path, String name) {
        // A null or empty prefix returns every entry, directories included, as a fixed-size list
        // backed by the array. Otherwise only regular files whose name starts with the prefix are
        // collected.
        String dirPath = getAbsoluteDirPath(act, path);
        File[] listFiles = new File(dirPath).listFiles();
        List<File> fileList = new ArrayList<>(0);
        if (name==null || name.length()==0) {
            fileList = Arrays.asList(listFiles);
        } else {
            for (File f : listFiles) {
                if (f.isFile() && f.getName().startsWith(name) ) fileList.add(f);
            }
        }
        return fileList;
    }

    /**
     * Gives 0 when the file is missing, as File.lastModified does.
     */
    static long getLastModified(Activity act, String areaName, String name) {
        String dirPath = getAbsoluteDirPath(act, areaName);
        File targetFile = new File(dirPath, name);
        return targetFile.lastModified();
    }

    static void deleteFile(Activity act, String areaName, String name) {
        String dirPath = getAbsoluteDirPath(act, areaName);
        // An empty name targets the area directory itself, which File.delete removes only when it
        // is empty. A failure is only logged.
        File targetFile = (name.length() > 0) ? new File(dirPath, name) : new File(dirPath);
        boolean ret = targetFile.delete();
        if ( ! ret ) Log.w(logTag, "File delete error: " + name);
    }

    static void deleteStorageArea(Activity act, String storageArea) {
        // Resolves the root of the named storage area, not the current one, and removes it with
        // everything below it.
        recursiveDelete(new File(getAbsoluteDirPath(act, "", storageArea)));
    }

    /**
     * Works depth first because File.delete fails on a non-empty directory. list returns null for
     * a plain file or a missing path, which ends that branch.
     */
    static void recursiveDelete(File target) {
        String[] children = target.list();
        if (children == null) return;
        for (String file : children) {
            File f = new File(target, file);
            if (f.isDirectory()) recursiveDelete(f);
            f.delete();
        }
        target.delete();
    }

    /**
     * Renames within one area only. An existing target is deleted first so renameTo can take its
     * name, and empty names or a changed extension leave the file untouched.
     */
    static void renameFile(Activity act, String areaName, String name, String newName) throws IOException {
        if (name==null || name.equals("") || newName==null || newName.equals("") ) return;
        if (FileUtilMisc.isFileTypeChanged(act, name, newName)) return;
        String dirPath = getAbsoluteDirPath(act, areaName);
        String newDir = getAbsoluteDirPath(act, areaName);
        File origin = new File(dirPath, name);
        File target = new File(newDir, newName);
        if (target.exists()) target.delete();
        origin.renameTo(target);
    }

    /**
     * Compares the text from the last dot after dropping a trailing " (n)" or "~n" marker. So
     * "a.xlsx (2)" gives ".xlsx" and matches "b.xlsx", while "a.csv" against "a.xlsx" shows a
     * toast and returns true. A name with no dot has an empty extension.
     */
    static Boolean isFileTypeChanged(Activity act, String nameBefore, String nameAfter) {
        int idx = nameBefore.lastIndexOf('.');
        String originSfx = (idx >= 0) ? nameBefore.substring(idx) : "";
        idx = nameAfter.lastIndexOf('.');
        String targetSfx = (idx >= 0) ? nameAfter.substring(idx) : "";
        String originType = originSfx.replaceAll("\\s\\(\\d*\\)$|~\\d*$", "");
        String targetType = targetSfx.replaceAll("\\s\\(\\d*\\)$|~\\d*$", "");
        if (! originType.equals(targetType)) {
            MyToast.show(act, R.string.data_type_cannot_be_changed, Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    /**
     * ファイルの更新時刻を降順(最新を先頭に)にソートする
     * @param layoutList File型のリスト
     * @return ソート後のリスト
     */
    static List<File> sortFileByModifiedTime(@NonNull List<File> layoutList) {
        // The comparator swaps its operands to put the newest first. The list passed in is sorted
        // in place and also returned.
        Collections.sort(layoutList, (s, t) -> Long.compare(t.lastModified(), s.lastModified()));
        return layoutList;
    }

    /**
     * Uses the storage area named by the external_files_dir resource.
     */
    static String getAbsoluteDirPath(Activity act, String dirName) {
        String qessStorageArea = act.getString(R.string.external_files_dir);
        return getAbsoluteDirPath(act, dirName, qessStorageArea);
    }

    /**
     * The dedicated area maps to internal storage and any other name to the external files dir.
     * When that dir is unavailable the root is empty, so "data" yields "/data".
     */
    static String getAbsoluteDirPath(Activity act, String dirName, String qessStorageArea) {
        String externalFilesPath = "";
        if (qessStorageArea.equals(act.getString(R.string.dedicated_area))) {
            File filesDir = act.getFilesDir();
            externalFilesPath = filesDir.getAbsolutePath();
        } else {
            File filesDir = act.getExternalFilesDir(null);
            if (filesDir != null) {
                externalFilesPath = filesDir.getPath();
            }
        }
        return dirName.equals("") ? externalFilesPath
                : externalFilesPath + File.separator + dirName;
    }

    /**
     * Creates the root, then data, layout and media, stopping with false at the first one that
     * cannot be made. Folders already present are left alone, so a second call simply returns
     * true.
     */
    static boolean makeQessDirs(Activity act) {
        String dirPath = getAbsoluteDirPath(act,"");
        File dir = new File(dirPath);
        if (! dir.exists() ) {
            boolean ret = false;
            try {
                ret = dir.mkdir();
            } catch (SecurityException e) { /* ignore */ }
            if (!ret) return false;
        }
        File dataDir = new File( dirPath + File.separator + "data");
        if (! dataDir.exists() ) {
            boolean ret = false;
            try {
                ret = dataDir.mkdir();
            } catch (SecurityException e) { /* ignore */ }
            if (!ret) return false;
        }
        File layoutDir = new File( dirPath + File.separator + "layout");
        if (! layoutDir.exists() ) {
            boolean ret = false;
            try {
                ret = layoutDir.mkdir();
            } catch (SecurityException e) { /* ignore */ }
            if (!ret) return false;
        }
        File mediaDir = new File( dirPath + File.separator + "media");
        if (! mediaDir.exists() ) {
            boolean ret = false;
            try {
                ret = mediaDir.mkdir();
            } catch (SecurityException e) { /* ignore */ }
            if (!ret) return false;
        }
        return true;
    }

    /**
     * Same steps as makeQessDirs for one named subdirectory. It also returns true when that path
     * already exists.
     */
    static boolean makeQessSubDir(Activity act, String dirName) {
        String dirPath = getAbsoluteDirPath(act, "");
        File dir = new File(dirPath);
        if (! dir.exists() ) {
            boolean ret = false;
            try {
                ret = dir.mkdir();
            } catch (SecurityException e) { /* ignore */ }
            if (!ret) return false;
        }
        File destDir = new File( dirPath + File.separator + dirName);
        if (! destDir.exists() ) {
            boolean ret = false;
            try {
                ret = destDir.mkdir();
            } catch (SecurityException e) { /* ignore */ }
            if (!ret) return false;
        }
        return true;
    }

    /**
     * Unlike makeQessSubDir, this needs the parent to exist as a directory, and it returns false
     * when the subdirectory is already there.
     */
    static boolean makeSubDir(Activity act, String dirName, String subDirName) {
        String dir = getAbsoluteDirPath(act, "") +  File.separator + dirName;
        File targetDirectory = new File(dir);
        if (! targetDirectory.exists() || ! targetDirectory.isDirectory() ) return false;
        File subDir = new File(dir + File.separator + subDirName);
        // 新たに作成できた場合のみtrue
        boolean ret = false;
        if (! subDir.exists()) {
            try {
                ret = subDir.mkdir();
            } catch (Exception e) { /* ignore */ }
        }
        return ret;
    }

    /**
     * An area counts as set up when both data and layout exist; media is not checked.
     */
    static boolean isQessDirsFound(Activity act, String qessStorageArea) {
        String dirPath = getAbsoluteDirPath(act, "data", qessStorageArea);
        File findDataDir = new File(dirPath);
        boolean qessDataDirFound = findDataDir.exists();
        dirPath = getAbsoluteDirPath(act, "layout", qessStorageArea);
        File findLayoutDir = new File(dirPath);
        boolean qessLayoutDirFound = findLayoutDir.exists();
        return qessDataDirFound && qessLayoutDirFound;
    }

    /**
     * Inserts before the last dot, so ("a.b.csv", "_1") gives "a.b_1.csv". With no dot it appends,
     * so ("a", "_1") gives "a_1".
     */
    static String addSuffixToFilename(String filename, String suffix) {
        int idx = filename.lastIndexOf(".");
        if (idx >= 0) {
            return filename.substring(0, idx) + suffix + filename.substring(idx);
        } else {
            return filename + suffix;
        }
    }

    /**
     * A directory with that name gives false.
     */
    static boolean isFileFound(Activity act, String dir, String fileName) {
        File qessLayoutFile = new File(getAbsoluteDirPath(act, dir), fileName);
        return qessLayoutFile.exists() && qessLayoutFile.isFile();
    }

    /**
     * Copies data and layout from one area to another with intoDst set, so existing target folders
     * are filled rather than renamed and clashing files get "_n" names. A missing source folder is
     * skipped, and only an IOException from copying returns false.
     */
    static boolean copyDataStorage(Activity act, String from, String to) {
        File src = new File(getAbsoluteDirPath(act, "", from));
        File dst = new File(getAbsoluteDirPath(act, "", to));
        if (! dst.exists() ) dst.mkdir();

        try {
            File subSrc = new File(src, "data");
            if (subSrc.exists()) {
                File subDst = new File(dst, "data");
                if (!subDst.exists()) subDst.mkdir();
                recursiveCopy(subSrc, subDst, true);
            }
            subSrc = new File(src, "layout");
            if (subSrc.exists()) {
                File subDst = new File(dst, "layout");
                if (!subDst.exists()) subDst.mkdir();
                recursiveCopy(subSrc, subDst, true);
            }
        } catch (IOException e) {
            Log.w(logTag, "Fail to copy from " + from + " to " + to);
            return false;
        }
        return true;
    }

    /**
     * When destDir lies under srcDir, for example src "/r/data" and dest "/r/data/sub", the copy
     * is first built under the marked name so recursiveCopy skips it while descending. It is then
     * renamed to destFilename.
     */
    static void execRecursiveCopy(String srcDir, String srcFilename, String destDir, String destFilename) throws IOException {
        if (destDir.length()>srcDir.length() && destDir.contains(srcDir + File.separator)) {
            destFilename = STOP_RECURSIVE + destFilename;
        }
        File src = new File(srcDir, srcFilename);
        File dest = new File(destDir, destFilename);
        recursiveCopy(src, dest, false);
        if (destFilename.startsWith(STOP_RECURSIVE)) {
            String filename = destFilename.substring(STOP_RECURSIVE.length());
            dest.renameTo(new File(destDir, filename));
        }
    }

    // intoDst fills dst even when it exists; otherwise a taken dst gives way to a free "_n" name.
    private static void recursiveCopy(File src, File dst, boolean intoDst) throws IOException {
        // A src that is not a directory lists as null and copies nothing.
        String[] children = src.list();
        if (children == null) return;
        String filename = dst.getName();
        String parentPath = dst.getParent();
        int n = 1;
        while (!intoDst && n<1000 && dst.exists()) dst = new File(parentPath, FileUtilMisc.addSuffixToFilename(filename, "_"+n++));
        // The result of mkdir is ignored, so an existing dst is reused.
        dst.mkdir();
        for (String file : children) {
            File fromFile = new File(src, file);
            File toFilePath = new File(dst, file);
            int i = 1;
            String toFilename = file;
            // A child that clashes in dst gets a "_i" name built from its own name, so "b.csv"
            // becomes "b_1.csv".
            while ( i<1000 && toFilePath.exists()) {
                toFilename = FileUtilMisc.addSuffixToFilename(file, "_" + i++);
                toFilePath = new File(dst, toFilename);
            }
            try {
                // Opening a directory as a stream throws, so the catch below is how subdirectories
                // get copied; a file's read or write error is passed on.
                copy(new FileInputStream(fromFile), new FileOutputStream(toFilePath));
            }  catch (IOException e) {
                if (!fromFile.isDirectory()) throw e;
                // The marked directory is the copy being built, and descending into it would copy
                // the copy.
                if (toFilename.startsWith(STOP_RECURSIVE)) continue;
                // The FileInputStream argument is built first, so for a directory no empty output
                // file exists at toFilePath when this runs.
                recursiveCopy(fromFile, toFilePath, false);
            }
        }
    }

    /**
     * Reads until -1 and only then closes both streams. On a read or write error it logs and
     * rethrows the same exception.
     */
    static void copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = from.read(buf)) != -1) to.write(buf, 0, len);
            from.close();
            if (to != null) to.close();
        } catch (IOException e) {
            Log.w(logTag, "Copy is failed" + e);
            throw e;
        }
    }

    /**
     * Feeds the file to UniversalDetector in 8 KB chunks until it is sure and returns its charset
     * name. If it finds none, the first 8 KB are decoded and re-encoded with Shift_JIS, EUC_JP and
     * ISO-2022-JP, and the first whose bytes come back unchanged wins. The result is null when
     * nothing matches or the file cannot be read.
     */
    public static String getAutoDetectCharset(File file) {
        String encoding = null;
        byte[] buf = new byte[8192];

        UniversalDetector detector = new UniversalDetector(null);
        try {
            FileInputStream fis = new FileInputStream(file);
            int nread;
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            encoding = detector.getDetectedCharset();
            detector.reset();
            fis.close();
        } catch (Exception e) {
            Log.e(logTag, "Error in autoDetectCharset: " + e);
        }
        if (encoding != null) {
            return encoding;
        }
        String[] charsets = {"Shift_JIS","EUC_JP","ISO-2022-JP"};
        boolean isReaded = false;
        try {
            FileInputStream fis = new FileInputStream(file);
            int nread = fis.read(buf);
            if (nread > 0) isReaded = true;
            fis.close();
        } catch (Exception e) {
            Log.e(logTag, "Error at reading file: " + e);
        }
        if ( isReaded ) {
            for (String s : charsets) {
                try {
                    String str = new String(buf, s);
                    byte[] tmp = str.getBytes(s);
                    // The whole 8192-byte buffer is compared, so for a shorter file its zero tail
                    // is part of the test.
                    if (Arrays.equals(tmp, buf))  {
                        encoding = s;
                        break;
                    }
                } catch (UnsupportedEncodingException e) { /* ignore */ }
            }
        }
        return encoding;
    }

    /**
     * Looks up the name among the platform's available charsets; an alias instead of the canonical
     * name gives false.
     */
    static Boolean isCharsetExisted(String charsetName) {
        return Charset.availableCharsets().containsKey(charsetName);
    }

    /**
     * Charset each file was read with, shared across the app for the life of the process. File
     * keys compare by path.
     */
    static Map<File, String> charsetAtReading = new HashMap<>();

    static void setCharsetAtReading(File file, String charset) {
        charsetAtReading.put(file, charset);
    }

    static String getCharsetAtReading(File file) {
        return charsetAtReading.get(file);
    }

    /**
     * Lists the directory and every directory below it, depth first, as paths relative to its
     * parent. So "/r/data" gives "data", "data/sub" and so on.
     */
    public static List<String> getSubDirList(File directory) {
        List<File> subDirectories = listDirs(null, directory);
        String pathString = directory.toString();
        int idx = pathString.lastIndexOf(File.separator);
        List<String> subDirList = new LinkedList<>();
        for (File subDir : subDirectories) {
            subDirList.add(subDir.toString().substring(idx + 1));
        }
        return subDirList;
    }

    /**
     * Pre-order walk that adds each directory before its children; a file or null ends that
     * branch.
     */
    private static List<File> listDirs(List<File> dirList, File directory) {
        if (dirList == null) dirList = new LinkedList<>();
        if (directory ==null || ! directory.isDirectory() ) return dirList;
        dirList.add(directory);
        File[] listOfSubDirs = directory.listFiles();
        if (listOfSubDirs != null) {
            for (File file : listOfSubDirs) dirList = listDirs(dirList, file);
        }
        return dirList;
    }
}
