package com.fenvovel.mapkit;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetsHelper {
    private static final String VERSION_FILE = "version.properties";
    private static final String VERSION_FILE_KEY_VERSION = "version";

    /**
     * Copy map config files to local file
     * 
     * @param context
     */
    public static void copyMapConfigs(Context context) {
        // Copies the bundled opengl_res tree into the config path when that folder is absent or
        // its version file differs from the bundled one. A missing or unreadable local version
        // file reads as "" and forces a copy.
        File localRootFile = new File(getConfigPath(context));
        boolean needCopy = true;
        if (!localRootFile.exists()) {
            localRootFile.mkdirs();
        } else {
            String existLibVersion = readVersionFile(context);
            if (getSdkVersion(context).equals(existLibVersion)) {
                needCopy = false;
            }
            if (needCopy) {
                File upgradeLocalRootDir = new File(
                        localRootFile.getAbsolutePath() + "_tmp");
                /**
                 * Move the outdated folder aside and delete it; if the rename fails, delete it in place
                 */
                boolean rename = localRootFile.renameTo(upgradeLocalRootDir);
                // Renaming first means the outdated tree no longer sits at the config path while
                // it is deleted.
                deleteDirectory(rename ? upgradeLocalRootDir : localRootFile);
            }
        }

        if (!needCopy) {
            return;
        }
        // Recreates the folder that the deletion above removed.
        localRootFile.mkdirs();
        if (!copyAssets(context, "opengl_res", localRootFile.getPath())) {
            // A partial tree keeps no version file, so the next call copies it again.
            new File(localRootFile, VERSION_FILE).delete();
        }

    }

    public static String getConfigPath(Context context) {
        return getStorageDirectory(context) + "/tnmapkit/res/";
    }

    /**
     * Get the version of the map config files bundled in the assets
     * 
     * @param context
     * @return
     */
    public static String getSdkVersion(Context context) {
        // Returns "0000" when the bundled version file cannot be opened or parsed.
        String version = "0000";
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(
                    "opengl_res/" + VERSION_FILE);
            Properties properties = new Properties();
            properties.load(inputStream);
            version = properties.getProperty(VERSION_FILE_KEY_VERSION);
        } catch (Throwable e) {
            version = "0000";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return version;
    }

    /**
     * delete a folder and its contents; returns true if the folder's files cannot be listed
     * 
     * @param dir
     */
    private static boolean deleteDirectory(File dir) {
        // Returns true without deleting anything when the folder cannot be listed. Failures
        // deleting its contents are ignored; only the final delete of dir decides the result.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null)
                return true;
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Returns "" when the local version file is missing or unreadable, and null when it has no
     * version key.
     */
    static String readVersionFile(Context context) {
        FileInputStream fis = null;
        try {
            File file = new File(getConfigPath(context) + "/" + VERSION_FILE);
            if (!file.exists()) {
                return "";
            }
            fis = new FileInputStream(file);
            Properties props = new Properties();
            props.load(fis);
            return props.getProperty(VERSION_FILE_KEY_VERSION);
        } catch (IOException e) {
            return "";
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * get the app's internal files directory
     * 
     * @param context
     * @return
     */
    static String getStorageDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Recursive copy of an asset folder. Any exception ends the copy of that folder, which can
     * leave only part of the tree copied; the result tells whether all of it was.
     */
    private static boolean copyAssets(Context context, String srcDir,
            String dstDir) {
        boolean copied = true;
        try {
            AssetManager assetManager = context.getAssets();
            String assetNames[] = assetManager.list(srcDir);
            for (String assetName : assetNames) {
                // names with a dot are treated as files, others as folders
                if (assetName.contains(".")) {
                    try (InputStream is = assetManager
                            .open(srcDir + "/" + assetName);
                            FileOutputStream fos = new FileOutputStream(dstDir + "/"
                                    + assetName)) {
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        while ((count = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        fos.flush();
                    }

                } else {
                    File dstFile = new File(dstDir + "/" + assetName);
                    dstFile.mkdir();
                    copied &= copyAssets(context, srcDir + "/" + assetName,
                            dstFile.getPath());
                }
            }

        } catch (Throwable e) {
            copied = false;
        }
        return copied;
    }

    /**
     * Copies user assets over same-named config files, but only once the config folder exists;
     * otherwise returns false.
     */
    public static boolean copyUserAssets(Context context, String userPath) {
        File localRootFile = new File(getConfigPath(context));
        if (localRootFile.exists()) {
            copyAssets(context, userPath, getConfigPath(context));
            return true;
        }
        return false;
    }
}
