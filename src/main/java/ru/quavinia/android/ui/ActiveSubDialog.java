/*
 * Shows a dialog without a title and with two buttons. One button closes it; the other opens the
 * URL given through setUrl via an ACTION_VIEW intent and then closes it. The URL travels in the
 * fragment arguments, so onCreateView can read it back after the fragment is recreated.
 */
package ru.quavinia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.waytohey.dating.R;

import ru.quavinia.android.utils.AndroidUtils;

public class ActiveSubDialog extends DialogFragment {

    Button okButton;
    Button controlButton;

    String url;

    private void onOkClick(View view) {
        dismiss();
    }

    private void onControlClick(View view) {
        openUrl();
    }

    /**
     * If no app can handle the Uri, startActivity throws and dismiss is not reached.
     */
    private void openUrl() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
        dismiss();
    }

    /**
     * Call before showing; returns this for chaining. Stores the URL in a new arguments bundle as
     * well as the field, replacing any earlier arguments.
     */
    public ActiveSubDialog setUrl(String url) {
        this.url = url;
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        setArguments(arguments);

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // requestFeature must run before any content is set on the window, so it is done here
            // rather than in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        AndroidUtils.updateLocale(context);
        // requireArguments throws if setUrl was never called. The field is refreshed from the
        // arguments because plain fields are lost when the system recreates the fragment.
        url = requireArguments().getString("url");
        View view = inflater.inflate(R.layout.dialog_active_sub, null);

        okButton = view.findViewById(R.id.ok_button);
        controlButton = view.findViewById(R.id.control_button);

        okButton.setOnClickListener(view1 -> {
            onOkClick(view1);
        });

        controlButton.setOnClickListener(view1 -> {
            onControlClick(view1);
        });

        return view;
    }
}
