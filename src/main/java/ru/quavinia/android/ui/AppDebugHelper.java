/*
 * Builds and runs a developer settings dialog that edits the server URL, a debug session name and
 * admin credentials, all kept in AppPreferences. The fields are pre-filled from stored values,
 * with defaults where nothing is stored. The OK button validates the URL before anything is saved.
 * On success it may set debug cookies in the WebView CookieManager, then runs the caller's onDone
 * action, notifies the SettingsChangeListener and closes. The URL field offers suggestions taken
 * from a string-array resource.
 */
package ru.quavinia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.waytohey.dating.R;

import io.reactivex.functions.Action;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.ToastHelper;
import ru.quavinia.android.utils.network.CookieUtil;
import ru.quavinia.android.widget.InstantAutoComplete;

class AppDebugHelper {

    private final static String TAG = AppDebugHelper.class.toString();

    private AppPreferences preferences;

    private AppDebugHelper() {
        this.preferences = AppPreferences.getInstance();
    }

    /**
     * Falls back to a fixed default name when no debug session is stored, so the session field is
     * never empty when the dialog opens.
     */
    private String getServerName() {
        return TextUtils.isEmpty(preferences.getDebugSession())
                ? "PHPSTORM"
                : preferences.getDebugSession();
    }

    private String getServerUrl() {
        return TextUtils.isEmpty(preferences.getServerUrl())
                ? "https://dating.example"
                : preferences.getServerUrl();
    }

    /**
     * Returns a new helper on every call; instances share nothing but the AppPreferences
     * singleton.
     */
    public static AppDebugHelper getInstance() {
        return new AppDebugHelper();
    }

    /**
     * Splits the debug cookie string on '&' and sets each part as its own cookie for the current
     * server URL.
     */
    private void setDebugCookies() {
        final CookieManager cookieManager = CookieManager.getInstance();

        final String cookie = CookieUtil.getDebugCookies();

        Log.d(TAG, "-------> setDebugCookies");

        for (String cookiePart : cookie.split("&")) {
            Log.d(TAG, "-------> cookieManager.setCookie #2 = " + cookiePart);
            cookieManager.setCookie(getServerUrl(), cookiePart);
        }
    }

    public boolean isValidUrl(String servUrl) {
        return !servUrl.isEmpty() && Character.isLetter(servUrl.charAt(servUrl.length() - 1));
    }

    public void showSettingsDialog(
            final Context context,
            final Action onDone,
            final SettingsChangeListener listener,
            final Activity activity
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.page_settings);

        View inflatedLayout = View.inflate(context, R.layout.dialog_admin_settings, null);

        final InstantAutoComplete inputAutocomplete = inflatedLayout.findViewById(R.id.web);
        final EditText debugSession = inflatedLayout.findViewById(R.id.input_debug_session);
        final CheckBox checkDebug = inflatedLayout.findViewById(R.id.check_debug_session);
        final EditText loginInput = inflatedLayout.findViewById(R.id.login);
        final EditText passwordInput = inflatedLayout.findViewById(R.id.password);
        final Button clearUrlButton = inflatedLayout.findViewById(R.id.clearUrlButton);
        TextView buildInfoTextView = inflatedLayout.findViewById(R.id.build_info_text_view);

        final String serverUrl = getServerUrl();
        final String serverName = getServerName();

        clearUrlButton.setOnClickListener(view -> {
            resetUrlPrefix(inputAutocomplete, view);
        });

        String [] servers = context.getResources().getStringArray(R.array.servers_array);
        inputAutocomplete.setAdapter(new ArrayAdapter<>(inflatedLayout.getContext(), android.R.layout.simple_list_item_1, servers));

        inputAutocomplete.setFilterText("https://");

        inputAutocomplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d(TAG, "----------> inputAutocomplete.hasFocuse = " + hasFocus);

                if (hasFocus && view instanceof InstantAutoComplete) {
                    AppExecutors.getInstance().mainThread().execute(() -> showSuggestions(view));
                }
            }
            private void showSuggestions(View view) {
                InstantAutoComplete iac = (InstantAutoComplete) view;
                iac.resetFilter();
                iac.showDropDown();
            }
        });

        buildInfoTextView.setText("Build: 3952, Version Code: 112565, Version: 1.1.3");

        if (!TextUtils.isEmpty(serverUrl)) {
            inputAutocomplete.setText(serverUrl);
        }

        if (!TextUtils.isEmpty(serverName)) {
            debugSession.setText(serverName);
        }

        Pair<String, String> loginPair = preferences.getAdminCredentials();
        if (loginPair != null) {
            loginInput.setText(loginPair.first);
            passwordInput.setText(loginPair.second);
        }

        // The box is ticked only when a session is actually stored. The text field can still show
        // the default name while the box is unticked.
        if (!TextUtils.isEmpty(preferences.getDebugSession())) {
            checkDebug.setChecked(true);
        }

        builder.setView(inflatedLayout);

        builder.setNegativeButton(R.string.cancel, null);

        // Both buttons get null listeners here, and the real OK handler is attached after show().
        // getButton returns null before show, and a listener passed to the builder would close the
        // dialog even when the URL is invalid.
        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String debugSessionString = debugSession.getText().toString();
                String url = inputAutocomplete.getText().toString();
                boolean isValid = isValidUrl(url);

                Log.d(TAG, "----------> url = '" + url + "'");

                Log.d(TAG, "----------> isValidUrl = " + isValid);

                if (isValid) {
                    // The URL is written only when none is stored or it differs from the stored
                    // one.
                    if (preferences.getServerUrl() == null || !preferences.getServerUrl().equals(url)) {
                        preferences.setServerUrl(url);
                    }

                    Log.d(TAG, "--------> checkDebug.isChecked() = " + checkDebug.isChecked());

                    // When ticked with an empty field, nothing changes. When unticked, the stored
                    // session is cleared.
                    if (checkDebug.isChecked()) {
                        if (!TextUtils.isEmpty(debugSessionString)) {
                            preferences.setDebugSession(debugSessionString);
                            setDebugCookies();
                        }
                    } else {
                        Log.d(TAG, "---------> clear debug cookies");
                        preferences.clearDebugSession();
                    }

                    preferences.setAdminCredentials(loginInput.getText().toString(), passwordInput.getText().toString());

                    // Exceptions from onDone are printed and swallowed, so the listener is still
                    // notified and the dialog still closes. The listener itself is called without
                    // a null check, so callers must pass one.
                    if (onDone != null) {
                        try {
                            onDone.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onServerUrlChanged(url);

                    dialog.dismiss();
                } else {
                    ToastHelper.showToast(context, "Server URL is invalid !");
                }
            }
        });
    }

    /**
     * Restores the scheme prefix, puts the cursor at its end and requests focus. If the field was
     * not focused, this fires the focus listener above and opens the suggestions.
     */
    private static void resetUrlPrefix(final InstantAutoComplete inputAutocomplete, View view) {
        inputAutocomplete.setText("https://");
        inputAutocomplete.setSelection(inputAutocomplete.getText().length());
        inputAutocomplete.setFocusableInTouchMode(true);
        inputAutocomplete.requestFocus();
    }

    /**
     * Receives the new URL only after it has passed isValidUrl and been stored.
     */
    public interface SettingsChangeListener {
        void onServerUrlChanged(String url);
    }
}
