/*
 * Shows dialogs in two ways: DialogFragments added through the activity's support FragmentManager,
 * and plain AlertDialogs built with AlertDialog.Builder with OK or yes/no buttons. A single
 * app-wide progress spinner is kept in a static field, so showProgressDialog and
 * dismissProgressDialog must be called in pairs. The fragment-based methods cast context to
 * AppCompatActivity, so passing any other Context throws ClassCastException.
 */
package com.mivilia.hgr.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mivilia.hgr.R;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.fragment.AlertDialogFragment;
import com.mivilia.hgr.fragment.ConfirmDialogFragment;
import com.mivilia.hgr.fragment.DebugEventFragment;
import com.mivilia.hgr.fragment.EventChooseDialogFragment;
import com.mivilia.hgr.fragment.ImageSentDialogFragment;

public class DialogUtil{

    /**
     * Resolves the string resource and reuses the String overload; an unknown id throws
     * Resources.NotFoundException.
     */
    public static void showAlert(Context context, int msgId) {
        String msg = context.getResources().getString(msgId);
        showAlert(context, msg);
    }

    /**
     * DialogFragment.show adds the fragment to this new transaction and commits it; both
     * fragment-alert overloads use the tag "alert_dialog".
     */
    public static void showAlert(Context context, String msg) {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(msg);
        FragmentTransaction ft =
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        alert.show(ft, "alert_dialog");
    }

    /**
     * The listener is set before show, so it is already in place when the fragment is added.
     */
    public static void showAlert(Context context, String msg, AlertDialogFragment.Listener listener) {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(msg);
        alert.setListener(listener);
        FragmentTransaction ft =
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        alert.show(ft, "alert_dialog");
    }

    /**
     * Same flow as the alert overloads, but with a ConfirmDialogFragment under its own tag
     * "confirm_dialog".
     */
    public static void showConfirm(Context context, String msg, ConfirmDialogFragment.Listener listener) {
        ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstance(msg);
        confirm.setListener(listener);
        FragmentTransaction ft =
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        confirm.show(ft, "confirm_dialog");
    }

    /**
     * The events array is handed to the fragment's factory; the choice comes back through
     * selectedListener.
     */
    public static void showEventChooser(Context context, Event[] events, EventChooseDialogFragment.OnSelectListener selectedListener){
        EventChooseDialogFragment chooser = EventChooseDialogFragment.newInstance(events);
        chooser.setOnSelectedListener(selectedListener);
        FragmentTransaction ft =
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        chooser.show(ft, "event_chooser");
    }

    public static void showDebugEvent(Context context){
        DebugEventFragment debug = DebugEventFragment.newInstance();
        FragmentTransaction ft =
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        debug.show(ft, "debug_dialog");
    }

    public static void showImageSent(Context context){
        ImageSentDialogFragment imageSent = ImageSentDialogFragment.newInstance();
        FragmentTransaction ft =
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        imageSent.show(ft, "image_sent");
    }

    // ALERT

    public static void showAlert(Context context, int title, int msg) {
        // A null click listener on the OK button means tapping it only closes the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    public static void showAlert(Context context, int title, String msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * setCancelable(false) blocks the back key, so the dialog only closes through OK, and l is
     * then called.
     */
    public static void showAlert(Context context, int title, int msg, DialogInterface.OnClickListener l) {
        new AlertDialog.Builder(context).setCancelable(false).setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, l).show();
    }

    public static void showAlert(Context context, String msg,
                                 DialogInterface.OnClickListener onOkClickListener,
                                 DialogInterface.OnClickListener onCancelClickListener) {

        // This variant has no title, is not cancelable, and closes only through yes or no, each
        // calling its own listener (a null listener just closes the dialog).
        new AlertDialog.Builder(context).setCancelable(false).setMessage(msg)
                .setPositiveButton(R.string.yes, onOkClickListener)
                .setNegativeButton(R.string.no, onCancelClickListener)
                .show();
    }

    public static void showAlert(Context context, int title, int msg, DialogInterface.OnClickListener onOkClickListener,
                                 DialogInterface.OnClickListener onCancelClickListener) {
        new AlertDialog.Builder(context).setCancelable(false).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.yes, onOkClickListener)
                .setNegativeButton(R.string.no, onCancelClickListener)
                .show();
    }

    // PROGRESS

    private static Dialog sDialog;

    public static void showProgressDialog(Context context) {
        showProgressDialog(context, null);
    }

    /**
     * While sDialog is non-null, further calls do nothing, so a second caller's context and
     * listener are ignored. Only dismissProgressDialog clears the field.
     */
    public static void showProgressDialog(Context context, DialogInterface.OnCancelListener listener) {
        if (sDialog == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The dialog content is a single large ProgressBar sized to wrap content and styled by
            // R.style.ProgressDialog. Touches outside the dialog are ignored, so only the back key
            // cancels it and calls listener.
            sDialog = new Dialog(context, R.style.ProgressDialog);
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            sDialog.setContentView(bar, params);
            sDialog.setCancelable(true);
            sDialog.setCanceledOnTouchOutside(false);
            sDialog.setOnCancelListener(listener);
            sDialog.show();
        }
    }

    /**
     * Clearing the field lets the next showProgressDialog build a new dialog; when none is shown,
     * this call does nothing.
     */
    public static void dismissProgressDialog() {
        if (sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
    }
}
