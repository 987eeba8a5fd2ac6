package com.mivilia.hgr.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Small helpers for messages, input checks and installed apps.
 */
public class Utils {

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean notEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The string resource, formatted with the arguments, read as HTML. With null arguments the
     * string is taken as it is.
     */
    public static Spanned getHtmlFormatSpanned(Context context, int stringId, Object... formatArgs) {
        String text = formatArgs == null ? context.getString(stringId) : context.getString(stringId, formatArgs);
        return Html.fromHtml(text);
    }
}
