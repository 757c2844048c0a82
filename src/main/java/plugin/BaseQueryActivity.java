package plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.List;

import weather.request.LocaleBundle;
import weather.request.OperationHandler;

/**
 * Base of the screens where the plug-in host creates or changes an action or a condition. The
 * host starts a screen with the stored BUNDLE (none for a new one); when the user leaves it, the
 * screen answers RESULT_OK with the new BUNDLE and BLURB if its input is valid, and otherwise
 * stays open.
 */
public abstract class BaseQueryActivity extends Activity {
    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";

    private final OperationHandler request;
    // the fields that variable buttons fill, by the button's view id
    private final SparseArray<EditText> variableFields = new SparseArray<>();

    protected BaseQueryActivity(Class<? extends OperationHandler> requestClass) {
        try {
            request = requestClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(closeOnDismiss());
        LocaleBundle.scrubIntent(getIntent());
        Bundle bundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
        LocaleBundle.scrubBundle(bundle);
        onFormCreate(savedInstanceState, bundle);
    }

    protected abstract void onFormCreate(Bundle savedInstanceState, Bundle bundle);

    protected abstract Bundle buildRequestBundle();

    protected abstract String getBlurb();

    public boolean validateInput() {
        return true;
    }

    /** The variables the action or condition sets, each "%name\nLabel\nDescription". */
    protected List<String> getHelpEntries() {
        return null;
    }

    /** How long the host should wait for the action's result; 0 asks for nothing. */
    protected int getTimeoutMillis() {
        return 0;
    }

    /** The keys of the bundle whose values the host fills in with its variables. */
    protected List<String> getExtraKeys() {
        return null;
    }

    /** Whether touching outside the screen closes it, like leaving it. */
    public boolean closeOnDismiss() {
        return false;
    }

    /**
     * Whether the bundle is a valid one of this screen's request.
     */
    protected boolean hasExtras(Bundle bundle) {
        int operation = request.getOperation().ordinal();
        return request.isValid(bundle)
                && bundle.getInt("com.zenrotro.meteotask.extra.OPERATION", operation) == operation;
    }

    protected void bindVariableButton(ImageButton button, EditText field) {
        variableFields.put(button.getId(), field);
    }

    /**
     * Lets the user pick one of the host's variables, passed in the edit intent, into the field
     * of that button.
     */
    protected void onFieldButtonClick(int viewId) {
        final EditText field = variableFields.get(viewId);
        String[] entries = getIntent().getStringArrayExtra(RELEVANT_VARIABLES);
        if (field == null || entries == null) return;
        final String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++)
            names[i] = entries[i].split("\n")[0];
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> field.setText(names[which]))
                .show();
    }

    @Override
    public void finish() {
        if (!validateInput()) return;
        Bundle bundle = buildRequestBundle();
        List<String> keys = getExtraKeys();
        if (keys != null)
            bundle.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", TextUtils.join(" ", keys));
        Intent result = new Intent()
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getBlurb());
        List<String> help = getHelpEntries();
        if (help != null)
            result.putExtra(RELEVANT_VARIABLES, help.toArray(new String[0]));
        if (getTimeoutMillis() > 0)
            result.putExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", getTimeoutMillis());
        setResult(RESULT_OK, result);
        super.finish();
    }
}
