package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;

public class FileIntents {

    private static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, (EyeGuideCFApp.getInstance().packageName + ".provider"), file);
    }

    public static void setFileData(final Intent intent, Context context, final String type, final File file, int flags) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        else {
            intent.setDataAndType(getFileUri(context, file), type);
            intent.addFlags(flags);
        }
    }

    public static void putFileExtra(final Intent intent, Context context, String name, final File file, final int flags) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(name, Uri.fromFile(file));
        }
        else {
            intent.putExtra(name, getFileUri(context, file));
            intent.addFlags(flags);
        }
    }

    public static void attachStream(final Intent intent, Uri fileUri) {
        intent.setDataAndType(fileUri, getMimeType(fileUri));
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
    }

    /**
     * Unlike setFileData and putFileExtra, this adds no permission flags; any grant flags have to
     * be set on the intent by the caller.
     */
    public static void attachFile(final Intent intent, Context context, final File file) {
        Uri fileUri;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(file);
        } else {
            fileUri = getFileUri(context, file);
        }

        attachStream(intent, fileUri);
    }

    private static String getMimeType(Uri uri) {
        // The extension is the text after the last dot, lower-cased; for example, "report.DOCX"
        // gives "docx". With no dot, the whole URI text is compared.
        int index = uri.toString().lastIndexOf(".");
        String extension = uri.toString().substring(index + 1).toLowerCase();

        switch (extension) {
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }

        // Any unlisted extension yields an empty MIME type.
        return "";
    }
}
