/*
 * Keeps downloaded ad resources on disk, with one folder per resource id under the app cache
 * directory's batch_adres folder, each holding image files plus an md5 file and a date file.
 * Callers write a resource's md5 and download date once its folder exists. isResourceUpToDate then
 * compares the stored md5 with the expected one, and loadImage decodes images from the folder.
 * clearUnusedResources sweeps the cache against the ads still in use, using the stored date for
 * expiry. Read and delete failures are logged and become false, null or no action, while the two
 * write methods pass IOException to the caller.
 */
package com.batch.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.batch.android.config.AppConfig;
import com.batch.android.config.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class AdCacheManager {
    /**
     * Name of the app cache subfolder that holds every resource folder; a different name makes
     * folders already written under this one invisible to these methods.
     */
    private static final String CACHE_FOLDER = "batch_adres";

    private static String getCacheDirPath(Context context) {
        return context.getCacheDir() + "/" + CACHE_FOLDER;
    }

    /**
     * The path is the resource's folder, not a file; md5, date and image names are resolved inside
     * it, and the id is appended as is.
     */
    public static String getResourcePath(Context context, String resourceId) {
        return getCacheDirPath(context) + "/" + resourceId;
    }

    /**
     * Deletes the resource's whole folder with its files; a missing folder is a no-op and errors
     * are logged, not thrown, while a null resourceInfo throws before anything is touched.
     */
    public static void cleanResource(Context context, ResourceInfo resourceInfo) {
        if (resourceInfo == null) {
            throw new NullPointerException("resource==null");
        }
        try {
            File file = new File(getResourcePath(context, resourceInfo.getId()));
            if (file.exists()) {
                deleteRecursive(file);
            }
        } catch (Exception e) {
            Logger.error("Error while cleaning resource [" + resourceInfo.getId() + "]", e);
        }
    }

    /**
     * Ads are matched to folders by resource id, so a folder named after any listed ad's resource
     * is never deleted here.
     */
    public static void clearUnusedResources(Context context, List<ViewableImpression> ads) {
        if (ads == null) {
            throw new NullPointerException("ads==null");
        }
        try {
            File file = new File(getCacheDirPath(context));
            Calendar cutoff = Calendar.getInstance();
            // Adding to HOUR_OF_DAY moves the cutoff back by the configured
            // hours; 48 gives two days ago. A missing or non-numeric parameter throws, is caught
            // below, and nothing is deleted.
            cutoff.add(Calendar.HOUR_OF_DAY, -Integer.parseInt(AppConfig.getInstance(context).get("ads.cache.expiration.hours")));
            Date cutoffDate = cutoff.getTime();
            if (file.exists() && file.isDirectory()) {
                // Counted once before the loop and never lowered, so when the folder holds more
                // entries than maxResources, every unused resource is deleted whatever its age.
                // With 12 folders and a limit of 10, all unused ones go; with 8 folders, an unused
                // one goes only if its date is missing or older than the cutoff.
                int resourceCount = file.list().length;
                // Parsed before any deletion, so a missing or non-numeric value also ends the pass
                // with nothing removed.
                int maxResources = Integer.parseInt(AppConfig.getInstance(context).get("ads.cache.maxresources"));
                for (String resourceId : file.list()) {
                    boolean used = false;
                    for (ViewableImpression ad : ads) {
                        if (ad.getResource().getId().equals(resourceId)) {
                            used = true;
                        }
                    }
                    if (!used) {
                        // Unused resources are kept only while fresh and while the cache is within its size limit
                        Date downloadDate = readDownloadDate(context, new ResourceInfo(resourceId, "", ""));
                        // readDownloadDate only uses the id, so the two empty strings are never
                        // read; a missing or unreadable date file gives null, which counts as
                        // expired.
                        if (downloadDate == null || downloadDate.before(cutoffDate) || resourceCount > maxResources) {
                            Logger.debug("Delete not needed resource [" + resourceId + "]");
                            deleteRecursive(new File(file, resourceId));
                        } else {
                            Logger.debug("Resource [" + resourceId + "] is not needed but not expired, keeping it");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the sweep at that entry, and folders already deleted stay
            // deleted.
            Logger.error("Error while clearing images", e);
        }
    }

    /**
     * Children are removed first because File.delete does not remove a non-empty directory; each
     * delete's result is ignored.
     */
    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * True only when the folder exists and the first line of its md5 file equals the expected md5;
     * a missing md5 file makes readMd5 return null, so the resource counts as stale.
     */
    public static boolean isResourceUpToDate(Context context, ResourceInfo resourceInfo) {
        if (resourceInfo == null) {
            throw new NullPointerException("resource==null");
        }
        try {
            File file = new File(getResourcePath(context, resourceInfo.getId()));
            if (!file.exists() || !resourceInfo.getMd5().equals(readMd5(context, resourceInfo))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.error("Error while checking resource existance [" + resourceInfo.getId() + "]", e);
            return false;
        }
    }

    /**
     * Returns the md5 file's first line, or null when the file is missing or unreadable (logged)
     * or empty; the reader is closed on every path.
     */
    public static String readMd5(Context context, ResourceInfo resourceInfo) {
        if (resourceInfo == null) {
            throw new NullPointerException("resource==null");
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(new File(getResourcePath(context, resourceInfo.getId()), "md5")));
            return bufferedReader.readLine();
        } catch (Exception e) {
            Logger.error("Error while reading MD5 for resource\u00a0[" + resourceInfo.getId() + "]", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * The resource folder must already exist, since FileWriter does not create parent directories,
     * and otherwise the IOException reaches the caller; an existing md5 file is overwritten.
     */
    public static void writeMd5(Context context, ResourceInfo resourceInfo) throws IOException {
        if (resourceInfo == null) {
            throw new NullPointerException("resource==null");
        }
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(new File(getResourcePath(context, resourceInfo.getId()), "md5"));
            fileWriter.write(resourceInfo.getMd5());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Stores the current time as a decimal count of epoch milliseconds, the form readDownloadDate
     * parses back, under the same folder precondition as writeMd5.
     */
    public static void writeDownloadDate(Context context, ResourceInfo resourceInfo) throws IOException {
        if (resourceInfo == null) {
            throw new NullPointerException("resource==null");
        }
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(new File(getResourcePath(context, resourceInfo.getId()), "date"));
            fileWriter.write(String.valueOf(new Date().getTime()));
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Parses the first line as epoch milliseconds; a missing file, an empty file (readLine gives
     * null) or non-numeric text is logged and yields null.
     */
    public static Date readDownloadDate(Context context, ResourceInfo resourceInfo) {
        if (resourceInfo == null) {
            throw new NullPointerException("resource==null");
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(new File(getResourcePath(context, resourceInfo.getId()), "date")));
            return new Date(Long.parseLong(bufferedReader.readLine()));
        } catch (Exception e) {
            Logger.error("Error while reading download date for resource\u00a0[" + resourceInfo.getId() + "]", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Images are looked up in the folder of the ad's resource id, with fileName as the file name
     * inside it. Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap loadImage(Context context, String fileName, ViewableImpression viewableImpression) {
        try {
            File file = new File(getResourcePath(context, viewableImpression.getResource().getId()), fileName);
            if (!file.exists()) {
                Logger.warning("Trying to get image at path " + file.getAbsolutePath() + ", but not exist");
                return null;
            }
            // BitmapFactory.decodeFile returns null for data it cannot decode, without throwing.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            Logger.error("Error while reading cached image : " + viewableImpression.getId() + "[" + fileName + "]", e);
            return null;
        }
    }
}
