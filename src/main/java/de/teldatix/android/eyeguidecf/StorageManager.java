/*
 * Builds and manages the app's on-device file layout and does the file I/O that goes with it. A
 * single shared instance picks a storage root from the chosen StorageLocation and a lazily cached
 * external files directory. Content folders sit under that root as "data", "web" and "pics", each
 * followed by the installed content version number, and "data" and "web" also get a language
 * subfolder. Other folders are "update", ".media", "logs" and "temp". Read and write helpers
 * synchronize on the instance, and the unzip, zip, copy and clean helpers walk trees with
 * index-driven lists instead of recursion.
 */
package de.teldatix.android.eyeguidecf;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.content.ContentLoader;
import de.teldatix.android.eyeguidecf.content.PackType;
import de.teldatix.android.eyeguidecf.data.sync.CountListener;
import de.teldatix.android.eyeguidecf.util.OperationCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

/**
 * convenience methods to access files on storage media
 * (internal or external storage, see {@link StorageLocation})
 * <p/>
 * storage path to file has following structure
 * <p/>
 * storage root -> specific name folder ("data", "web", "pics", "update") -> file name
 */
public enum StorageManager {

    /**
     * Single enum constant used as the app-wide singleton, so storageLocation and the cached
     * external directory are shared by every caller.
     */
    INSTANCE;

    /**
     * Every path derived after setStorageLocation uses the new value, and paths built before the
     * change keep pointing at the old root.
     */
    private StorageLocation storageLocation = StorageLocation.SL_ALL_EXTERNAL;
    /**
     * Filled on the first call to getExternalDirectory and reused after that; it is only
     * recomputed while it is still null.
     */
    private File externalDir = null;

    /**
     * On Android N and later, the result of getExternalFilesDir(null) is compared, ignoring case,
     * with the first entry of getExternalFilesDirs(null). If they differ, the mismatch and device
     * model are logged and the first array entry is used. Any exception during the comparison
     * keeps the single-directory value.
     */
    private File getExternalDirectory() {
        if ( externalDir == null ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                externalDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
            } else {
                externalDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
                try {
                    File[] possibleDirs = EyeGuideCFApp.getInstance().getExternalFilesDirs(null);
                    if (possibleDirs.length > 0) {
                        if (possibleDirs[0].getAbsolutePath().equalsIgnoreCase(externalDir.getAbsolutePath()) == false) {
                            AppLogger.info("WARNING: detected getExternalFilesDir() mismatch: " +
                                    '-' + externalDir.getAbsolutePath() + "- != " +
                                    '-' +  possibleDirs[0].getAbsolutePath() + '-');
                            AppLogger.info("Device: " + Build.MANUFACTURER + " " +  Build.MODEL);
                            // From here on the cached value is the first entry of
                            // getExternalFilesDirs, so every external path built later, such as
                            // logs, temp and the storage root, lives there.
                            externalDir = possibleDirs[0];
                        }
                    }
                } catch (Exception e) {
                    // ignore workaround failed...
                }
            }
        }

        return externalDir;
    }

    private File getInternalFilesDir() {
        File result = EyeGuideCFApp.getInstance().getFilesDir();
        ensureDirExists(result);
        return result;
    }

    /**
     * Hidden ".media" folder directly under the external files directory, whatever the
     * StorageLocation; the two-argument getDataFile resolves names against it.
     */
    private File getMediaRootDir() {
        File mediaRootDir = new File( getExternalDirectory(), ".media" );
        if ( !mediaRootDir.exists() ) mediaRootDir.mkdir();
        return mediaRootDir;
    }

    /**
     * Queries the platform directly instead of using the cached externalDir, so a null here can
     * still be observed after the cache was filled.
     */
    public static boolean isExternalDirAvailable() {

        return EyeGuideCFApp.getInstance().getExternalFilesDir(null) != null;
    }

    /**
     * Only SL_DATA_INTERNAL combined with relPath "data" is redirected to the internal files dir.
     * For example "web" under SL_DATA_INTERNAL still resolves below the external root, because
     * getStorageRoot falls to its default branch for that value.
     */
    private File getStorageDir( String relPath, boolean createIfNotExits ) {
        File dir;
        if (getStorageLocation() == StorageLocation.SL_DATA_INTERNAL && "data".equals(relPath)) {
            dir = new File(getLocalFilesDir(), relPath);
        } else {
            dir = new File(getStorageRoot(), relPath);
        }
        if (createIfNotExits && !dir.exists()) dir.mkdirs();
        return dir;
    }

    private File ensureDirExists(File dir) {
        if (dir != null && !dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Checks data/<installed database version>/<device language> with no fallback to "en", so it
     * returns false when only the English folder exists.
     */
    public boolean databaseExists() {
        File file = new File(new File(getDataDir(), getContentIdName(PackType.DATABASE)), getDeviceLanguage());
        return file.exists();
    }

    /**
     * determine if storage is mounted ( = is readable )
     */
    public boolean isStorageMounted() {
        // Only SL_ALL_INTERNAL skips the check; SL_DATA_INTERNAL still depends on external storage
        // for web and pics, so it reports the external media state.
        if (getStorageLocation() == StorageLocation.SL_ALL_INTERNAL) {
            return true;
        }
        else {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
    }

    /**
     * True only when the root exists, is a directory and lists at least one entry; a null listing
     * counts as empty.
     */
    public boolean hasStoredFiles() {
        File storage = getStorageRoot();
        boolean result = false;
        if (storage.exists() && storage.isDirectory()) {
            String[] files = storage.list();
            result = files != null && files.length > 0;
        }
        return result;
    }

    public void setStorageLocation(StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    public String getFileExtension(File file) {
        return extensionOf(file.getAbsolutePath());
    }

    public File getBrandsDir(String storageName) {
        return getPicsSubFile("brands", storageName);
    }

    public File getEventsDir(String storageName) {
        return getPicsSubFile("events", storageName);
    }

    public File getExhibitorsDir(String storageName) {
        return getPicsSubFile("exhibitors", storageName);
    }

    /**
     * Returns the text after the last dot, or "" when that dot is missing or sits before the last
     * slash or backslash. Examples: "a/b.txt" gives "txt", "dir.v2/file" gives "" (dot at 3, slash
     * at 6), and "file." gives "".
     */
    public String extensionOf(String fileName) {
        String result = "";
        int dot = fileName.lastIndexOf('.');
        if (dot <= Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'))) {
            // no dot, or only a dot before other delimiter
            return result;
        }
        result = fileName.substring(dot + 1);
        return result;
    }

    public File getJobsDir(String storageName) {
        return getPicsSubFile("jobs", storageName);
    }

    public File getKeyvisualsDir(String storageName) {
        return getPicsSubFile("keyvisuals", storageName);
    }

    public File getLicensesDir(String name) {
        return getPicsSubFile("licenses", name);
    }

    public File getLogosDir(String storageName) {
        return getPicsSubFile("logos", storageName);
    }

    /**
     * The folder name is the installed PICTURES version number from getContentIdName, so a new
     * picture pack lands in a fresh folder next to the old one.
     */
    public File getPicturesDir() {
        return new File(getPicsRootDir(), getContentIdName(PackType.PICTURES));
    }

    public File getWebDir() {
        return getWebContentDir(true);
    }

    public File getDataDir() {
        return getStorageDir("data", false);
    }

    /**
     * Unlike data, web and pics, this folder is always under getStorageRoot and is created on
     * every call when it is missing.
     */
    public File getUpdateDir() {
        File updateDir = new File(getStorageRoot(), "update");
        if (!updateDir.exists()) updateDir.mkdirs();
        return updateDir;
    }

    /**
     * get picture file for a product
     *
     * @return null if the name is empty or the file doesn't exist
     */
    public File getProductsDir(String storageName) {
        return getPicsSubFile("products", storageName);
    }

    /**
     * Resolved inside the language folder picked by getLocaleDir, so it follows the
     * device-language-then-"en" fallback.
     */
    public File getEyecFile() {
        return new File(getDatabaseDir(true), "eyec.bin");
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * app log files
     */
    public File getLogsDir() {
        File logsDir = new File( getExternalDirectory(), "logs" );
        if ( !logsDir.exists() ) logsDir.mkdirs();

        return logsDir;
    }

    /**
     * Same folder as getInternalFilesDir, but this variant logs when it has to create it.
     */
    public File getLocalFilesDir() {
        File dir = EyeGuideCFApp.getInstance().getFilesDir();
        if ( !dir.exists() ) {
            AppLogger.info("Creating local dir: " + dir.getAbsolutePath() );
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * determine the root folder for the storage of the application
     *
     * @return root of storage
     */
    public File getStorageRoot() {
        // SL_DATA_INTERNAL has no case of its own and falls to the default, giving the external
        // root; only the "data" folder is moved inside getStorageDir.
        switch (getStorageLocation()) {
            case SL_ALL_INTERNAL:
                return getInternalFilesDir();
            default:
            case SL_ALL_EXTERNAL:
                return getExternalDirectory();
        }
    }
    
    /**
     * Plain string prefix test against the absolute root path; the given path is not canonicalized
     * first.
     */
    public boolean isInStorageRoot(String path) {
    	return path.startsWith(getStorageRoot().getAbsolutePath());
    }

    public StorageLocation getStorageLocation() {
        return storageLocation;
    }

    public File getTempDir() {
        File tempDir = new File( getExternalDirectory(), "temp" );
        if ( !tempDir.exists() ) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    public File getWebBaseDir() {
        return getStorageDir("web", false);
    }

    public enum StorageLocation {
        /**
         * all files and data are stored on the internal storage
         */
        SL_ALL_INTERNAL,
        /**
         * all files are stored on the external storage,
         * except the data is stored on the internal memory
         */
        SL_DATA_INTERNAL,
        /**
         * all files and data are stored on the external storage
         */
        SL_ALL_EXTERNAL,
    }

    public enum FileAction {
        COPY,
        EXTRACT
    }

    /**
     * Turns the installed version number of a content pack into a folder name, tying each content
     * folder to the version ContentLoader reports.
     */
    private String getContentIdName(PackType type) {
        return Long.toString(ContentLoader.getInstalledVersion(type));
    }

    /**
     * Tries mkdirs twice and logs the file tree between attempts; returns false only when both
     * attempts fail.
     */
    private boolean createDirWithRetry(File directory) {
        boolean success = directory.mkdirs();
        if (!success) {
            AppLogger.info("couldn't create directory " + directory.getAbsolutePath());
            AppLogger.logFileTree(directory, false);
            if (!directory.mkdirs()) {
                AppLogger.info("still couldn't create directory " + directory.getAbsolutePath());
                return false;
            }
            AppLogger.info("retrying to create directory helped " + directory.getAbsolutePath());
        }
        return true;
    }

    
    public File getBackgroundDir() {
        return new File(getPicturesDir(), "bg");
    }

    /**
     * Delegates to readAllBytes, which also closes the file stream once it reaches the end.
     */
    public synchronized byte[] readBytes(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        byte[] data = readAllBytes(input);
        return data;
    }

    public synchronized String readText(File file) throws IOException {
        return readString(file, "UTF-8");
    }

    public File getPersonsDir(String storageName) {
        return getPicsSubFile("persons", storageName);
    }

    /**
     * Returns "" rather than null when the picture is missing, so callers test for an empty
     * string.
     */
    public String getPicturePath( String imageId ) {
        File file = new File( getPicturesDir(), imageId );
        return (file.exists() == true) ? file.getAbsolutePath() : "";
    }

    public File getThemesDir(String storageName) {
        return getPicsSubFile("themes", storageName);
    }

    /**
     * Unlike getPicsSubFile, this and the map tile and background helpers return the path without
     * checking that the file exists.
     */
    public File getThumbnailFile(String tnId) {
        return new File(getPicturesDir(), "thumbnails" + File.separator + tnId);
    }

    public File getPicsRootDir() {
        return getStorageDir("pics", false);
    }


    /**
     * read the contents of a text file from the installed database directory
     *
     * @return null if file not found or not readable
     */
    public String readTextFile(String fileName) {
        // Tries the language folder first (device language, else "en"), then the unlocalized
        // database folder; a read error is logged and turns into null.
        File file = new File(StorageManager.INSTANCE.getDatabaseDir(true), fileName);
        if (!file.exists()) {
            file = new File(StorageManager.INSTANCE.getDatabaseDir(false), fileName);
        }
        if (file.exists()) {
            try {
                String text = StorageManager.INSTANCE.readText(file);
                return text;
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        return null;
    }

    /**
     * get directory where database files are stored
     *
     * @param localized if set to true, returns the language subdirectory (falling back to "en")
     */
    public File getDatabaseDir(boolean localized) {
        // Path is data/<installed database version>, optionally followed by the language folder
        // from getLocaleDir.
        File databaseDirectory = new File(getDataDir(), getContentIdName(PackType.DATABASE));
        if (localized) {
            databaseDirectory = getLocaleDir(databaseDirectory);
        }
        return databaseDirectory;
    }

    public File[] listBackgroundFiles(final String visualName) {
        File dir = getBackgroundDir();
        return listFilesByPrefix(dir, visualName);
    }

    public File getAdsDir() {
        return new File(getPicturesDir(), "ads");
    }

    public File getMapTileFile(String tileName) {
        return new File(getPicturesDir(), "MapTiles" + File.separator + tileName);
    }

    /**
     * Picks the device-language subfolder when it exists, otherwise "en". If neither exists it
     * returns the device-language path again, so the caller gets a path that may not exist yet.
     */
    private File getLocaleDir(File dir) {
        File localeFile = new File(dir, getDeviceLanguage());
        if (!localeFile.exists()) {
            localeFile = new File(dir, "en");
        }
        if (!localeFile.exists()) {
            localeFile = new File(dir, getDeviceLanguage());
        }
        return localeFile;
    }

    /**
     * Removes each character listed in unsafe, then caps the length at 64. Example: a 70-character
     * clean name becomes its first 61 characters plus "..." for 64 in total; a name of exactly 64
     * is also cut to 61 plus "...".
     */
    public String sanitizeFileName(String fileName) {
        String unsafe = "|\\?*<\":>+[]/'";
        for (int i = 0; i < unsafe.length(); i++) {
            fileName = fileName.replace(String.valueOf(unsafe.charAt(i)), "");
        }
        if (fileName.length() >= 64) {
            fileName = fileName.substring(0, 61) + "...";
        }
        return fileName;
    }

    public File getPressDir(String name) {
        return getPicsSubFile("press", name);
    }

    public File getVehiclesDir(String storageName) {
        return getPicsSubFile("vehicles", storageName);
    }

    public String getWebFilePath( String getWebFilePath ) {
        File file = new File( getWebContentDir(true), getWebFilePath );
        return (file.exists() == true) ? file.getAbsolutePath() : "";
    }

    public File getWebFile( String name ) {
        return new File(getWebDir(), name);
    }

    public boolean hasLocalizedDatabase() {
        File file = new File(getDatabaseDir(false), getDeviceLanguage());
        return file.exists();
    }

    public File getInternalLogsDir() {
        File logsDir = new File( getInternalFilesDir(), "logs" );
        if ( !logsDir.exists() ) logsDir.mkdirs();

        return logsDir;
    }

    /**
     * With writeAccess, the database folder and an empty file are created when missing; without
     * it, the path is returned whether or not it exists.
     */
    public File getDataFile(String mediaId, boolean writeAccess, boolean localized) throws IOException {
        File directory = getDatabaseDir(localized);
        File result = new File(directory, mediaId);
        if (writeAccess) {
            if (!directory.exists()) directory.mkdirs();
            if (!result.exists()) result.createNewFile();
        }
        return result;
    }

    public File getWebContentDir(boolean localized) {
        File dir = new File(getWebBaseDir(), getContentIdName(PackType.WEB));
        if (localized) {
            dir = getLocaleDir(dir);
        }
        return dir;
    }

    public File getBackgroundFile( String bgImage ) {
        return new File(getPicturesDir(), "bg" + File.separator + bgImage);
    }

    /**
     * Returns pics/<pictures version>/<subdir>/<name> only when the name is non-empty and the file
     * exists, otherwise null, so every get...Dir(storageName) wrapper can return null.
     */
    private File getPicsSubFile(String fileSubDir, String fileName) {

        File file = null;

        if ( TextUtils.isEmpty(fileName) == false ) {
            file = new File( getPicturesDir(), fileSubDir + File.separator + fileName );
            if ( file.exists() == false ) file = null;
        }

        return file;
    }

    /**
     * Splits the map into 1024-pixel tiles, rounding up on each axis. Example: width 2500 and
     * height 1000 give ceil(2.44)=3 by ceil(0.98)=1, i.e. three tiles named mapName-1000-0-0.png
     * to mapName-1000-2-0.png; the fixed 1000 is only part of the name.
     */
    public File[][] getTileFiles(String mapName, float width, float height) {
        int tileSize = 1024;
        int zoom = 1000;
        int tileCount_x = (int)Math.ceil(width/tileSize);
        int tileCount_y = (int)Math.ceil(height/tileSize);

        File[][] result = new File[tileCount_x][tileCount_y];
        for (int x = 0; x < tileCount_x; x++) {
            for (int y = 0; y < tileCount_y; y++) {
                result[x][y] = StorageManager.INSTANCE.getMapTileFile(mapName + "-" + zoom + "-" + x + "-" + y + ".png");
            }
        }
        return result;
    }

    /**
     * Matches prefixes case-insensitively by lowering both sides; returns null when the folder is
     * missing, and listFiles itself can also return null.
     */
    private File[] listFilesByPrefix(File dir, final String filePrefix) {
        final String prefix = filePrefix.toLowerCase();
        if (dir.exists() && dir.isDirectory()) {
            return dir.listFiles( new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().startsWith(prefix);
                }
            } );
        } else {
            return null;
        }
    }

    public File[] listAdFiles(final String adName) {
        return listFilesByPrefix( getAdsDir(), adName );

    }

    /**
     * Resolves against the ".media" folder with no language or version subfolder; with
     * writeAccess, createNewFile makes an empty file only when none exists yet.
     */
    public File getDataFile(String getDataFile, boolean writeAccess) throws IOException {
        File result = new File(getMediaRootDir(), getDataFile);
        if (writeAccess) result.createNewFile();
        return result;
    }

    public void unzipFile(File source, File target) throws IOException {
        InputStream input = null;
        input = new FileInputStream(source);
        unzip(input, target);
    }

    /**
     * Creates missing parent folders, then copies the stream in 256-byte chunks. The caller's
     * input stream is closed here, so callers must not reuse it afterwards.
     */
    public synchronized void writeStream(File file, InputStream input, boolean append) throws IOException {

        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        FileOutputStream output = null;
        try {
            // A FileNotFoundException on the first open is logged with file details and the open
            // is tried once more; a second failure propagates to the caller.
            output = new FileOutputStream(file, append);
        } catch (FileNotFoundException fnf) {
            AppLogger.logFileInfo(file);
            output = new FileOutputStream(file, append);
            AppLogger.warn("recreating file helped: " + file.getAbsolutePath());
        }
        byte[] buffer = new byte[256];
        int count = 0;
        while (-1 != (count = input.read(buffer))) {
            output.write(buffer, 0, count);
        }
        input.close();
        output.flush();
        output.close();
    }

    /**
     * Breadth-first walk that uses the list as a queue and counts only regular files; returns -1
     * when folder is not a directory.
     */
    public int countFiles(File folder) {
        int result = 0;
        if (!folder.isDirectory()) {
            return -1;
        }
        ArrayList<File> dirStack = new ArrayList<File>();
        dirStack.add(folder);
        for (int i = 0; i < dirStack.size(); i++) {
            File currDir = dirStack.get(i);
            for (File child : currDir.listFiles()) {
                if (child.isFile()) {
                    result++;
                }
                else {
                    dirStack.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Wraps the array in a stream so writes go through the same create-parents, retry-open and
     * close logic as writeStream.
     */
    public synchronized void writeBytes(File file, byte[] data, boolean append) throws IOException {
        InputStream input = new ByteArrayInputStream(data);
        writeStream(file, input, append);
    }

    /**
     * Lombok rethrows the checked IOException or UnsupportedEncodingException without declaring
     * it, so callers get unchecked-looking exceptions.
     */
    @SneakyThrows
    public synchronized void writeString(File file, String text, String encoding, boolean append) {
        InputStream input = new ByteArrayInputStream((text).getBytes(encoding));
        writeStream(file, input, append);
        input.close();
    }

    public synchronized void writeStringUtf8(File file, String text, boolean append) {
        writeString(file, text, "UTF-8", append);
    }

    /**
     * Reads to end of stream in 255-byte chunks and closes the input; the whole content is
     * buffered in memory.
     */
    public synchronized byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[255];
        int count = 0;
        while (-1 != (count = input.read(buffer))) {
            output.write(buffer, 0, count);
        }
        input.close();
        output.flush();
        output.close();
        return output.toByteArray();
    }

    public synchronized String readString(File file, String encoding) throws IOException {
        byte[] data = readBytes(file);
        return new String(data, encoding);
    }

    /**
     * unzip a stream into the destination dir
     *
     * @param input
     *            zip data to be unpacked
     * @param outDir
     *            directory to which to unzip
     * @throws IOException
     */
    public void unzip(InputStream input, File outDir) throws IOException {

        // Checks happen before the try block, so on these early throws the caller's input stream
        // is not closed here.
        if (outDir.isFile()) throw new IOException("Can't unzip to a file");
        ZipEntry entry;
        int count;
        BufferedOutputStream output = null;
        ZipInputStream zinputStream = new ZipInputStream(input);
        // The mount check depends on the current StorageLocation; under SL_ALL_INTERNAL it always
        // passes.
        if (!StorageManager.INSTANCE.isStorageMounted()) throw new IOException("SD card not accessible during unzip");

        try {
            boolean entriesFound = false;

            while ((entry = zinputStream.getNextEntry()) != null) {
                entriesFound = true;

                if (entry.isDirectory() == false) {
                    byte data[] = new byte[2048];
                    // Entry names are resolved relative to outDir and may contain subfolders,
                    // whose parents are created just below.
                    File outFile = new File(outDir, entry.getName());
                    // reject entries that would be written outside of outDir
                    if (!outFile.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("zip entry outside of target directory: " + entry.getName());
                    }
                    File outFileDirectory = outFile.getParentFile();
                    if (outFileDirectory != null && !outFileDirectory.exists()) {
                        createDirWithRetry(outFileDirectory);
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(outFile, false);
                    } catch (FileNotFoundException fnf) {
                        AppLogger.logFileInfo(outFile);
                        fos = new FileOutputStream(outFile, false);
                        AppLogger.warn("reopening file helped: " + outFile.getAbsolutePath());
                    }
                    // The stream is held in the method-level output field so the finally block can
                    // close it if a read or write fails mid-entry.
                    output = new BufferedOutputStream(fos, 2048);
                    while ((count = zinputStream.read(data, 0, 2048)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    // Reset to null after a normal close so the finally block does not flush a
                    // stream that is already closed.
                    output = null;
                } else if (entry.isDirectory() == true) {
                    File unzipSubDirectory = new File(outDir, entry.getName());
                    if (!unzipSubDirectory.exists()) createDirWithRetry(unzipSubDirectory);
                }
                zinputStream.closeEntry();
            }

            // An input with no entries throws an unchecked RuntimeException instead of
            // IOException, so callers catching only IOException will not see it.
            if (!entriesFound) {
                throw new RuntimeException("zip file is not valid while trying to unzip to " + outDir.getAbsolutePath());
            }
        } finally {
            // Closing the ZipInputStream also closes the caller's input stream.
            if (zinputStream != null) {
                zinputStream.close();
            }
            if (output != null) {
                output.flush();
                output.close();
            }
        }
    }

    /**
     * Failures are rethrown by Lombok without a checks clause; the listener receives onProgress,
     * then onTotal, then one onPosition per file.
     */
    @SneakyThrows
    public void zipDirectory(File output, File directory, CountListener listener) {

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(output));
        ArrayList<File> list = new ArrayList<File>(Arrays.asList(directory.listFiles()));
        int i = 0;
        byte[] buffer = new byte[1024];
        // replace each directory in the list by its contents
        while (i < list.size()) {
            // After a directory is replaced by its children the index is not advanced, so the next
            // element moved into slot i is checked too. Empty directories vanish and get no entry
            // in the archive.
            if (list.get(i).isDirectory()) {
                list.addAll(Arrays.asList(list.get(i).listFiles()));
                list.remove(i);
                continue;
            }
            i++;
        }
        listener.onProgress(R.string.share_zip_zipping);
        listener.onTotal(list.size());
        for (i = 0; i < list.size(); i++) {
            File file = list.get(i);
            // Entry names are paths relative to directory: with directory /a/b and file
            // /a/b/c/d.txt, cutting length("/a/b")+1 characters leaves "c/d.txt".
            ZipEntry entry = new ZipEntry(file.getAbsolutePath().substring(directory.getAbsolutePath().length()+1));
            // ZipOutputStream.putNextEntry closes the previous entry, so only the last entry needs
            // the explicit closeEntry below.
            out.putNextEntry(entry);

            FileInputStream in = new FileInputStream(file);
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            listener.onPosition(i+1);
        }
        out.closeEntry();
        out.close();
    }

    /**
     * Returns at once when folder is missing or not a directory; files are deleted during the walk
     * and directories afterwards.
     */
    public void cleanDirectory(File folder, boolean deleteSelf) {
        if (!folder.isDirectory() || !folder.exists()) {
            return;
        }
        ArrayList<File> dirStack = new ArrayList<File>();
        dirStack.add(folder);
        for (int i = 0; i < dirStack.size(); i++) {
            File currDir = dirStack.get(i);
            File[] listFiles = currDir.listFiles();
            // An unlistable directory is logged and its contents left alone; its delete below then
            // only succeeds if it is already empty.
            if (listFiles == null) {
                AppLogger.info("cleanDirectory: cannot list files in " + dirStack.get(i).getAbsolutePath());
                continue;
            } else {
                for (File child : listFiles) {
                    if (child.isDirectory()) {
                        dirStack.add(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        // Directories are deleted in reverse order of discovery so every child directory goes
        // before its parent, because File.delete only removes empty directories. The folder itself
        // sits at index 0 and is deleted last, and only when deleteSelf is set.
        for (int i = dirStack.size() - 1; i >= (deleteSelf ? 0 : 1); i--) {
            dirStack.get(i).delete();
        }
    }

    public void deleteDirectory(File folder) {
        cleanDirectory(folder, true);
    }

    
    /**
     * Source and target errors are raised as IOException via Lombok. Folders are walked
     * breadth-first, and with a listener a first pass counts all source files so progress can be
     * reported as count of total.
     */
    @SneakyThrows
    public void copyDirectory(File source, File target, boolean overwriteExisting, OperationCallback<FileAction> listener) {
        if (!source.exists() || !source.isDirectory()) {
            throw new IOException("Source does not exists, or not an directory: "+source.getAbsolutePath());
        }
        if (target.exists() && !target.isDirectory()) {
            throw new IOException("Target exists, but is not an directory: "+target.getAbsolutePath());
        }
        // The two lists are kept in step: index i of targetStack is always the copy destination of
        // index i of sourceStack.
        ArrayList<File> sourceStack = new ArrayList<File>();
        sourceStack.add(source);
        ArrayList<File> targetStack = new ArrayList<File>();
        targetStack.add(target);
        if (!target.exists()) target.mkdirs();
        int count = 0;
        int total = 0;
        if (listener != null) {
            total = countFiles(source);
        }
        
        for (int i=0;i<sourceStack.size();i++) {
            File sourceDir = sourceStack.get(i);
            File targetDir = targetStack.get(i);
            for (File f: sourceDir.listFiles()) {
                if (f.isFile()) {
                    File out = new File(targetDir, f.getName());
                    // Existing files are skipped unless overwriteExisting is set, and skipped
                    // files are not reported, so the final count can stay below total.
                    if (!out.exists() || overwriteExisting) {
                        copyFile(f, out);
                        if (listener != null) {
                        	listener.onResult(FileAction.COPY, ++count, total);
                        }
                    }
                } else if (f.isDirectory()) {
                    File out = new File(targetDir,f.getName());
                    if (out.exists() && !out.isDirectory()) {
                        throw new IOException("Target exists, but is not an directory.\r\n"+out.getAbsolutePath());
                    }
                    // Plain mkdir is enough here because targetDir was created before this
                    // subfolder was reached.
                    if (!out.exists()) {
                        out.mkdir();
                    }
                    targetStack.add(out);
                    sourceStack.add(f);
                }
            }
        }
    }

    /**
     * Runs copyDirectory with no listener, so the counting pass and progress callbacks are
     * skipped.
     */
    public void copyDirectoryFiltered(File source, File target, boolean overwriteExisting) {
    	copyDirectory(source, target, overwriteExisting, null);
    }

    
    /**
     * Creates missing target parents and overwrites the target through writeStream, which also
     * closes the source stream.
     */
    @SneakyThrows
    public void copyFile(File source, File target) {
        // A source that is not a regular file is only logged; the open below then fails and throws
        // for a missing file.
        if (!source.isFile()) {
            AppLogger.info("source is not an file: "+source.getAbsolutePath());
        }
        if (target.exists() && !target.isFile()) {
            throw new IOException("target exists but is not an file: " + target.getAbsolutePath());
        }
        InputStream input = null;
        // Same single retry as writeStream: a first FileNotFoundException is logged and the open
        // is tried again, and a second failure propagates.
        try {
            input = new FileInputStream(source);
        } catch (FileNotFoundException fnf) {
            AppLogger.logFileInfo(source);
            input = new FileInputStream(source);
            AppLogger.error("reopening file helped: "+source.getAbsolutePath());
        }
        writeStream(target, input, false);
    }
}
