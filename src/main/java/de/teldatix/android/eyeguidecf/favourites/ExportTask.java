/*
 * Builds a zip file off the main thread while showing a horizontal progress dialog, then hands the
 * result to a subclass. Subclasses supply buildZipFile, which runs in doInBackground and receives
 * this task as its CountListener, and onZipReady, which runs on the main thread after the dialog
 * is dismissed. The listener callbacks publish either a resolved string or an integer count, and
 * onProgressUpdate sends strings to the dialog message and integers to its progress bar. An
 * exception thrown by the build becomes the task result, so onPostExecute can log it and show a
 * toast.
 */
package de.teldatix.android.eyeguidecf.favourites;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.data.sync.CountListener;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class ExportTask extends AsyncTask<Void, Object, Object> implements CountListener {

    /**
     * Used to resolve progress message ids and to show the failure toast.
     */
    private final WeakReference<Context> contextRef;

    private final ProgressDialog progressDialog;

    /**
     * Running total of onAdvanced deltas, reset by onTotal; e.g. onTotal(10) then onAdvanced(3)
     * twice shows 6 of 10.
     */
    private int progress;

    public ExportTask(Context context) {
        contextRef = new WeakReference<>(context);
        progressDialog = new ProgressDialog(context);
        progress = 0;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            return buildZipFile(this);
        } catch (Exception e) {
            // Returning the exception as the result lets onPostExecute tell failure from a File by
            // type.
            return e;
        }
    }

    abstract File buildZipFile(final CountListener counters);

    @Override
    public void onProgress(int message) {
        // The int is a string resource id, so it is resolved here and published as a String, which
        // onProgressUpdate sets as the dialog message.
        publishProgress(contextRef.get().getString(message));
    }

    @Override
    public void onAdvanced(int delta) {
        progress += delta;
        publishProgress(progress);
    }

    @Override
    public void onTotal(int count) {
        progress = 0;
        progressDialog.setProgress(0);
        progressDialog.setMax(count);
    }

    @Override
    protected void onPostExecute(Object o) {
        progressDialog.dismiss();

        // A null result means the build produced no file; it still reaches onZipReady as null.
        if (o instanceof Exception) {
            AppLogger.logThrowableWithMessage("Data export failed", (Exception)o);
            Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.favourites_export_zip_failed), Toast.LENGTH_SHORT).show();
        }
        else if (o instanceof File) {
            onZipReady((File) o);
        }
        else if (o == null) {
            onZipReady((File) null);
        }
    }

    abstract void onZipReady(final File file);

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        super.onProgressUpdate(progress);
        for (Object obj : progress) {
            if (obj instanceof Integer) {
                progressDialog.setProgress((int) obj);
            } else if (obj instanceof String) {
                progressDialog.setMessage((String) obj);
            }
        }
    }

    @Override
    public void onPosition(int count) {
        publishProgress(count);
    }

    public void showMessage(String scalingFiles) {
        progressDialog.setMessage(scalingFiles);
    }
}
