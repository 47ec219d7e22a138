/*
 * Immutable description of one downloadable content pack, filled by PackManager.parsePackList from
 * the server's pack list and read through getters.
 */
package de.teldatix.android.eyeguidecf.content;

public final class PackInfo {
    protected String version;
    protected Long size;
    protected String packageName;
    protected String text;
    protected String url;

    /**
     * Example: package "web" at version "5" gives "web_5.zip", the same name downloadPackage logs.
     */
    public String getZipName() {
        return packageName + "_" + version + ".zip";
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    private PackInfo() {
        version = null;
        size = null;
    }

    /**
     * Used from this package; size may be null and all values are stored as given.
     */
    protected PackInfo(String version, Long size, String packageName, String text, String url) {
        this.version = version;
        this.size = size;
        this.packageName = packageName;
        this.text = text;
        this.url = url;
    }
}
