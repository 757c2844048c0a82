/*
 * Shows a title and message given as string resource ids: newInstance puts both ids in the
 * fragment's arguments, and onCreateDialog reads them back to build an alert with one OK button.
 */
package base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog that shows a title and a message.
 */
public class InfoDialogFragment extends DialogFragment {
    public static InfoDialogFragment newInstance(int titleRes, int messageRes) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        // Arguments, unlike fields, are restored when the system recreates the fragment.
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", messageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
