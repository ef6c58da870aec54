package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.view.WindowManager;

import me.drakeet.support.toast.ToastCompat;

/**
 * Keeps one toast, so a new message replaces the one showing instead of queuing behind it. It is
 * made with the application context, so it holds no activity that has been closed.
 */
public class MyToast {
    private static ToastCompat toast;

    public static void show(Activity act, CharSequence text, int duration) {
        if (act != null && text != null) {
            try {
                if (toast == null) {
                    toast = ToastCompat.makeText(act.getApplicationContext(), text, duration);
                } else {
                    toast.setText(text);
                }
                toast.show();
            }
            catch (WindowManager.BadTokenException e) { /* Ignore */ }
        }
    }

    public static void show(Activity act, int resId, int duration) {
        MyToast.show(act, act.getResources().getText(resId), duration);
    }
}
