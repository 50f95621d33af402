/*
 * Implements the game's platform bridge on Android: dialogs, device and advertising identifiers,
 * timestamps, opening URLs, sharing and exit. Dialogs are built inside runnables posted to a
 * Handler made in the constructor, so they are built on the thread that created this object, and
 * each new dialog replaces the one held in the dialog field. Button clicks pass the caller's
 * runnables to the libGDX render thread through runOnRenderThread instead of running them on the
 * dialog's thread. acceptsInput combines that dialog field with window focus, so it is false while
 * the latest dialog is up.
 */
package com.peltedor.lr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.utils.Clock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AndroidDialogs extends PlatformBridge {
    private Handler handler;
    private android.app.Activity activity;
    private AlertDialog dialog;
    private String platformName = "android";
    private String deviceId = null;
    private String advertisingId = null;

    AndroidDialogs(Activity activity) {
        this.activity = activity;
        // A Handler made with no arguments binds to the looper of the thread running this
        // constructor, and every dialog posted through it is built and shown on that thread.
        handler = new Handler();
    }

    /**
     * The system UI flags are set after show(), on this dialog's own decor view. They hide the
     * status bar and lay the dialog out full screen, behind the navigation area, so a dialog keeps
     * the game's full-screen look.
     */
    public static void showImmersive(AlertDialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * A button is added only when its listener is non-null, so passing a null listener removes
     * that button even if a label is given. button0 becomes the positive button, button1 the
     * negative one and button2 the neutral one.
     */
    private void showButtonDialog(final String title, final String message, final String button0, final String button1, final String button2, final DialogInterface.OnClickListener onClick0, final DialogInterface.OnClickListener onClick1, final DialogInterface.OnClickListener onClick2) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                // A null message leaves the dialog with a title and buttons only.
                if (message != null) {
                    builder.setMessage(message);
                }
                if (onClick0 != null)
                    builder.setPositiveButton(button0, onClick0);
                if (onClick1 != null) {
                    builder.setNegativeButton(button1, onClick1);
                }
                if (onClick2 != null) {
                    builder.setNeutralButton(button2, onClick2);
                }
                builder.setCancelable(true);
                // Only the latest dialog is kept. isDialogShowing reports on this one alone.
                dialog = builder.create();
                showImmersive(dialog);
            }
        });
    }

    @Override
    public int getVersionCode() {
        // A fixed value, not read from the installed package.
        return 1;
    }

    public void loadDeviceId(final ContentResolver resolver, Context context) {
        // Reads ANDROID_ID synchronously into the field that getDeviceId returns, which stays null
        // until this has run.
        deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    public void loadAdvertisingId(Context context) {
        // The lookup runs on a background thread in doInBackground. onPostExecute stores the
        // result, so advertisingId stays null until the task has finished.
        new AsyncTask() {
            protected String fetchId(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // If Play services are missing or need repair, or an I/O error occurs, adInfo
                    // stays null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                } catch (GooglePlayServicesRepairableException e) {
                } catch (IOException e) {
                }
                String id = null;
                try {
                    // When adInfo is null this call throws, the exception is caught, and null is
                    // returned as the id.
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                }
                return id;
            }

            protected void storeId(String id) {
                advertisingId = id;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchId((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object id) {
                storeId((String) id);
            }
        }.execute(new Void[0]);
    }


    @Override
    public void onSetup(AssetManager assetManager) {

    }

    /**
     * The runnable is always posted, never run inline: it runs on the render thread, where the
     * game's state is handled, at the next frame.
     */
    public void runOnRenderThread(Runnable runnable) {
        Gdx.app.postRunnable(runnable);
    }

    @Override
    public void openUrl(String url) {
        if (activity != null) {
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            activity.startActivity(launchBrowser);
        }
    }

    @Override
    public void showMessage(String title, String message, String button) {

        // Button type 1, so the single button is a positive one.
        showNotice(title, message, button, 1);
    }

    @Override
    public void showNotice(final String title, final String message, final String button, final int buttonType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);

                // The listener does nothing itself; the dialog is closed only by AlertDialog's
                // usual dismissal after a button click.
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                };

                // 0 gives a neutral button, 1 a positive one and 2 a negative one. Any other type
                // shows no button, so the dialog can then only be cancelled.
                switch (buttonType) {
                    case 0:
                        builder.setNeutralButton(button, click);
                        break;
                    case 1:
                        builder.setPositiveButton(button, click);
                        break;
                    case 2:
                        builder.setNegativeButton(button, click);
                        break;
                }
                builder.setCancelable(true);
                dialog = builder.create();
                showImmersive(dialog);
            }
        });
    }

    @Override
    public void showDialog(final String title, final String message, final String button0, final String button1, final Clock.NamedRunnable action0, final Clock.NamedRunnable action1) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(title);
                if (message != null) {
                    builder.setMessage(message);
                }

                // The field's text is read when a button is clicked, so each action receives what
                // was typed at that moment.
                final EditText text = new EditText(activity);
                // Accept only letters and digits
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        // If any inserted character is not a letter or digit, the whole insertion
                        // is replaced by nothing. Pasting "ab-c" inserts no characters. Returning
                        // null keeps the input as typed.
                        for (int i = start; i < end; i++) {
                            if (!Character.isLetterOrDigit(source.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                };

                text.setInputType(InputType.TYPE_CLASS_TEXT);
                // Filters run in array order: the length filter first caps the field at 8
                // characters, then the letter-and-digit filter checks what is left.
                text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8), filter});
                builder.setView(text);

                // Set up the buttons
                builder.setPositiveButton(button0, action0 != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label field carries the entered text to the runnable, and is set
                        // before the runnable is posted to the render thread.
                        action0.label = text.getText().toString();
                        runOnRenderThread(action0);
                    }
                } : null);
                builder.setNegativeButton(button1, action1 != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // action1 gets the text and is posted as action0 is; the dialog is
                        // then cancelled.
                        action1.label = text.getText().toString();
                        runOnRenderThread(action1);
                        dialog.cancel();
                    }
                } : null);

                builder.setCancelable(true);
                dialog = builder.create();
                showImmersive(dialog);
            }
        });

    }

    @Override
    public void showConfirm(String title, String message, String button0, String button1, final Runnable action0, final Runnable action1) {
        // No positive button is made: button0 with action0 goes in the negative slot and button1
        // with action1 goes in the neutral slot. The confirm dialog therefore has at most two
        // buttons.
        showButtonDialog(title, message, button0, button1, null,
                action0 != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnRenderThread(action0);
                    }
                } : null,
                action1 != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnRenderThread(action1);
                    }
                } : null, null);
    }

    @Override
    public void showChoice(String title, String message, String button0, String button1, String button2, final Runnable action0, final Runnable action1, final Runnable action2) {
        // Maps button0 and action0 to the positive button, button1 and action1 to the negative
        // one, and button2 and action2 to the neutral one. A null action hides its button.
        showButtonDialog(title, message, button0, button1, button2,
                action0 != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnRenderThread(action0);
                    }
                } : null,
                action1 != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnRenderThread(action1);
                    }
                } : null,
                action2 != null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnRenderThread(action2);
                    }
                } : null);
    }

    @Override
    public String getTimeStamp() {
        Date date = new Date();
        // The pattern gives day-month-year with a 24-hour time. A new formatter on each call means
        // no formatter state is shared between callers.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Formatting is in UTC, so the result does not depend on the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    @Override
    public boolean hasFocus() {

        // With no activity, focus is reported as present.
        return activity == null || activity.hasWindowFocus();
    }

    @Override
    public boolean acceptsInput() {
        return !isDialogShowing() && hasFocus();
    }

    @Override
    public boolean isDialogShowing() {
        // False before any dialog has been created. Only the most recently created dialog is
        // checked.
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getPlatformName() {
        return platformName;
    }

    @Override
    public void onExit() {
        if (activity != null) {
            // Ends the activity; no dialog is dismissed first.
            activity.finish();
        }
    }


    @Override
    public void share() {
        if (activity != null) {
            // Sends plain text, with a subject and body taken from localized strings, through a
            // chooser whose title is also localized.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, MainGame.instance.localize("ID_SHAREEXTRASUBJECT"));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, MainGame.instance.localize("ID_SHAREEXTRATEXT"));
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent,
                    MainGame.instance.localize("ID_SHARETITLE")));
        }
    }

    @Override
    public boolean hasRating() {

        // Returns true unless AndroidLauncher.checkNetworkWithDialog returns false for this
        // activity and bridge.
        if (AndroidLauncher.checkNetworkWithDialog(activity, this) == false) {

            return false;
        }

        return true;
    }
}
