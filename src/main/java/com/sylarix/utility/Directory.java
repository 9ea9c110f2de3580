/*
 * Static helpers over java.io.File for the path work of the crash collector: existence tests,
 * recursive creation and deletion, renames, suffix filtering, and finding the app's data, source
 * and external files directories through the package manager or external storage.
 */
package com.sylarix.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

public class Directory
{
    private Directory() {}

    public static boolean exists(final String path)
    {
        return (new File(path)).exists();
    }

    public static boolean createDirectory(final String path)
    {
        // mkdirs returns false when the directory already exists, so callers test exists first.
        return ((new File(path)).mkdirs());
    }

    /**
     * Children are deleted depth-first so the directory is empty when its own delete runs; a child
     * that fails is not reported, but it leaves the directory non-empty, so the final delete
     * returns false.
     */
    public static boolean delete(final File file)
    {
        if (file.isDirectory())
        {
            for (File children : file.listFiles())
                delete(children);
        }
        return file.delete();
    }

    public static boolean delete(final String path)
    {
        return delete(new File(path));
    }

    public static boolean move(final String fromPath, final String toPath)
    {
        // A rename, not a copy: failure shows up as false rather than as an exception.
        return (new File(fromPath)).renameTo(new File(toPath));
    }

    public static boolean move(final String fromFilepath,
                               final String toPath,
                               final String toFilename)
    {
        return (new File(fromFilepath)).renameTo(new File(toPath, toFilename));
    }

    /**
     * Returns null when path is not a directory that can be listed; an empty suffix accepts every
     * entry, subdirectories included.
     */
    public static File[] getFilesEndsWith(final String path, final String suffix)
    {
        File file = new File(path);

        File[] files = file.listFiles(new FilenameFilter()
        {

            @Override
                public boolean accept(File dir, String filename)
            {
                return filename.endsWith(suffix);
            }

        });

        return files;
    }

    /**
     * Returns null if the package cannot be found.
     */
    public static String getDataPath(final Context context)
    {
        String dataPath = null;
        try
        {
            final String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            dataPath = applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException ignore)
        {
        }
        return dataPath;
    }

    public static String getSourcePath(final Context context)
    {
        String sourcePath = null;
        try
        {
            final String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            sourcePath = applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException ignore)
        {
        }
        return sourcePath;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static String getExternalFilesPath(final Context context)
    {
        String path = null;
        File f = null;

        // Get the path of the external files directory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            f = context.getExternalFilesDir(null);
        else
        {
            final String packageName = context.getPackageName();
            File sdcard = Environment.getExternalStorageDirectory();
            f = new File(sdcard.getAbsolutePath() + "/Android/data/" + packageName + "/files");
        }

        // A directory that does not exist gives null; this method creates nothing itself.
        if (f != null && f.exists())
            path = f.getAbsolutePath();

        return path;
    }
}
