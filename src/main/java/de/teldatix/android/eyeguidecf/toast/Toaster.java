package de.teldatix.android.eyeguidecf.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.AppLogger;

import java.lang.reflect.Field;

/**
 * A Toast that survives the WindowManager.BadTokenException that Android 7.1 (API 25) throws
 * when the toast window is added after its token has expired (e.g. the activity that showed it
 * is gone). The exception is swallowed and reported to the ToastListener instead.
 */
public final class Toaster {

    private final Toast toast;
    private ToastListener listener;

    private Toaster(Toast toast) {
        this.toast = toast;
    }

    public static Toaster makeText(Context context, int resId, int duration) {
        return new Toaster(Toast.makeText(context, resId, duration));
    }

    public void setToastListener(ToastListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (Build.VERSION.SDK_INT == 25) {
            guardWindowHandler();
        }
        toast.show();
    }

    /**
     * The toast window is added by the handler of the toast's TN object, so that is where the
     * exception surfaces; the handler is wrapped to catch it.
     */
    private void guardWindowHandler() {
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            final Handler handler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new Handler(handler.getLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    try {
                        handler.dispatchMessage(msg);
                    } catch (WindowManager.BadTokenException e) {
                        if (listener != null) {
                            listener.onToast(toast);
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }
}
