/*
 * Checks a server for content pack updates and downloads pack archives. fetchPackList fills a URL
 * template with the app key, a de or en language and the installed version of each PackType,
 * validates the response and parses its JSON into PackInfo objects carrying download URLs.
 * downloadPackage then streams one pack's URL into an XorFileOutputStream. Both public methods
 * synchronize on the singleton, so a list fetch and a download never overlap.
 */
package de.teldatix.android.eyeguidecf.content;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.HttpResult;
import de.teldatix.android.eyeguidecf.util.OperationCallback;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackManager {
    /**
     * The app key gets a "p" suffix when the pressVersion preference equals "true" in any letter
     * case.
     */
    private String getAppName() {
        String pressValue = EyeGuideCFApp.getInstance().getPrefStringOr("pressVersion", "false");
        String key = EyeGuideCFApp.getInstance().appKeyPrefix;
        if (pressValue.equalsIgnoreCase("true")) {
            key = key + "p";
        }
        return key;
    }

    /**
     * The installed version for a pack type, as given by EyeGuideCFApp.toIdString.
     */
    private String versionFor(PackType type) {
        switch (type) {
            case DATABASE: {
                String switchValue = EyeGuideCFApp.getInstance().getPrefStringOr("switchToPressVersion", "false");
                // Only the exact string "true" in switchToPressVersion makes the database report a
                // fixed all-zero version instead.
                if (switchValue.equals("true")) {
                    return "00000000000000";
                }

                return EyeGuideCFApp.getInstance().toIdString(type);
            }
            default:
                return EyeGuideCFApp.getInstance().toIdString(type);
        }
    }

    private static PackManager instance = null;

    /**
     * Lazy singleton with an unsynchronized check.
     */
    public static PackManager getInstance() {
        if (instance == null) {
            instance = new PackManager();
        }
        return instance;
    }

    private PackManager() {
    }

    /**
     * The top-level "text" message is copied into every PackInfo; a missing required key throws
     * JSONException.
     */
    private List<PackInfo> parsePackList(String text) throws JSONException {
        JSONObject response = new JSONObject(text);
        String messageText = response.getString("text");
        JSONArray packages = response.getJSONArray("packagelist");
        List<PackInfo> list = new LinkedList<PackInfo>();

        for (int i = 0; i < packages.length(); i++) {
            JSONObject entry = packages.getJSONObject(i);
            PackType packType = ContentLoader.getTypeByName(entry.getString("package"));
            // Packages whose name ContentLoader does not recognize are skipped rather than failing
            // the list.
            if (packType != PackType.UNDEFINED) {
                // The URL is
                // base/pathKey/newVersion/appKey_package_installedVersion_newVersion.zip, so the
                // server is told both the installed and the target version.
                String downloadUrl = EyeGuideCFApp.getInstance().updateDownloadUrl + "/"
                        + getPathVersionKey() + "/"
                        + entry.getString("version") + "/"
                        + getAppName() + "_"
                        + entry.getString("package") + "_"
                        + versionFor(packType) + "_"
                        + entry.getString("version") + ".zip";
                PackInfo info = new PackInfo(
                        entry.getString("version"),
                        entry.getLong("size"),
                        entry.getString("package"),
                        messageText,
                        downloadUrl);
                list.add(info);
            }
        }

        return list;
    }

    /**
     * Same rule as getAppName, applied to the base path name.
     */
    private String getPathVersionKey() {
        String pressAppName = EyeGuideCFApp.getInstance().getPrefStringOr("pressVersion", "false");
        String basePathKey = EyeGuideCFApp.getInstance().appNameBase;
        if (pressAppName.equalsIgnoreCase("true")) {
            return basePathKey + "p";
        }
        return basePathKey;
    }

    /**
     * Returns the response body, or null when there is nothing to use: 404, -1, another non-200
     * status, an empty body or an aborted request.
     */
    private String fetchVersionInfo() throws Exception {
        String urlBuffer = EyeGuideCFApp.getInstance().updateCheckUrl;
        String appName = getAppName();

        // Every language other than German is requested as English.
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equalsIgnoreCase("de")) {
            lang = "en";
        }

        urlBuffer = urlBuffer
                .replace("$(APP_NAME)", appName)
                .replace("$(LANGUAGE)", lang)
                .replace("$(VERSIONDATA)", versionFor(PackType.DATABASE))
                .replace("$(VERSIONPICS)", versionFor(PackType.PICTURES))
                .replace("$(VERSIONWEB)", versionFor(PackType.WEB));

        StringBuffer responseBuffer = new StringBuffer();
        HttpResult result = HttpHelper.fetchToBuffer(urlBuffer, responseBuffer, false);
        int statusCode = result.getStatus();

        if (statusCode == 404 || statusCode == -1) {
            return null;
        }

        if (statusCode != 200) {
            String details = responseBuffer.length() > 0 ? "Response: " + responseBuffer.toString() : "";
            AppLogger.info("Version check request failed with status: " + Integer.toString(statusCode) + "\r\n"
                    + details);
            return null;
        }

        if (responseBuffer.length() == 0) {
            AppLogger.info("Version check with empty response!");
            return null;
        }

        // Only one trailing newline is removed.
        if (responseBuffer.charAt(responseBuffer.length() - 1) == '\n') {
            responseBuffer.deleteCharAt(responseBuffer.length() - 1);
        }

        String responseText = responseBuffer.toString();
        // A body containing "error:" throws instead of returning null, so the caller sees it as a
        // failure.
        if (responseText.contains("error:")) {
            throw new Exception("Request failed, server returned error: " + responseText);
        }

        // Abortion is checked only after the error test, so an aborted body that contains "error:"
        // still throws.
        if (result.isAborted()) {
            return null;
        }

        return responseText;
    }

    /**
     * Null when fetchVersionInfo returns null; JSON errors propagate as exceptions.
     */
    public synchronized List<PackInfo> fetchPackList() throws Exception {
        String payload = fetchVersionInfo();
        if (payload != null) {
            List<PackInfo> result = parsePackList(payload);
            return result;
        }

        return null;
    }

    /**
     * Writes the pack at info's URL into destination through the XOR stream, reporting progress to
     * the callback.
     */
    public synchronized void downloadPackage(PackInfo info, File destination,
            OperationCallback<Integer> callback) throws Exception {
        String packName = info.getPackageName() + "_" + info.getVersion() + ".zip";
        AppLogger.info("ECCPackManager downloadPackage " + packName);

        XorFileOutputStream output = new XorFileOutputStream(destination,
                "XOR_KEY_PLACEHOLDER");

        try {
            HttpResult result = HttpHelper.fetch(info.getUrl(), output, callback, false);
            int statusCode = result.getStatus();
            // Any status other than 200 throws after the stream has been written to, and the
            // finally block still closes it.
            if (statusCode != 200) {
                throw new Exception("downloadPackage failed with code " + statusCode);
            }

            output.flush();
        } finally {
            output.close();
        }

        AppLogger.info("ECCPackManager download complete");
    }
}
