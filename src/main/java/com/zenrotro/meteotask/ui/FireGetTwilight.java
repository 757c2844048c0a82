/*
 * Collects a latitude, a longitude, a time and a twilight type, checks them, and packs them into a
 * twilight request bundle. Each text field may hold a number or a variable reference. Each field
 * has an image button bound to it through bindVariableButton, and clicks on those buttons are
 * passed on to onFieldButtonClick. onFormCreate must run first, because validateInput,
 * buildRequestBundle and getBlurb read the views it looks up.
 */
package com.zenrotro.meteotask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.meteotask.R;

import java.util.ArrayList;
import java.util.List;

import weather.request.TwilightRequest;

import plugin.BaseQueryActivity;
import plugin.OptionPositions;

/**
 * Plugin settings screen for fetching twilight times.
 */

public class FireGetTwilight extends BaseQueryActivity implements View.OnClickListener {

    private EditText latitudeField;
    private EditText longitudeField;
    private EditText timeField;
    private Spinner typeSpinner;

    public FireGetTwilight() {
        super(TwilightRequest.class);
    }

    @Override
    public boolean validateInput() {
        // Checks run in order and stop at the first failure, which shows the invalid input toast.
        // An empty field fails before any parsing is tried.
        if (latitudeField.getText().toString().isEmpty() || longitudeField.getText().toString().isEmpty()
                || timeField.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            double value = Double.parseDouble(latitudeField.getText().toString());
            // Latitude must lie in [-90, 90]: "45.5" passes and "91" fails.
            if (value > 90d || value < -90d) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            String fieldText = latitudeField.getText().toString();
            // Text that is not a number passes only as a variable reference. That is a percent
            // sign, then at least two word characters whose first and last are not underscores,
            // optionally followed by a parenthesised number or variable. For example, "%mylat" and
            // "%arr(2)" pass, while "%a" and "abc" fail.
            if (!fieldText.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        try {
            double value = Double.parseDouble(longitudeField.getText().toString());
            // Longitude must lie in [-180, 180], so a number such as "200" fails.
            if (value > 180d || value < -180d) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            String fieldText = longitudeField.getText().toString();
            if (!fieldText.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        try {
            // Time must parse as a whole long and be non-negative. For example, "1.5" fails the
            // parse, then fails the variable pattern, and so is rejected.
            long value = Long.parseLong(timeField.getText().toString());
            if (value < 0) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            String fieldText = timeField.getText().toString();
            if (!fieldText.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    @Override
    protected Bundle buildRequestBundle() {
        // The selected item's value (0 to 3), not its spinner position, goes into the bundle
        // together with the three raw field texts, variables included.
        return TwilightRequest.createTwilightBundle(this, ((OptionPositions) typeSpinner.getSelectedItem()).getValue(),
                latitudeField.getText().toString(), longitudeField.getText().toString(), timeField.getText().toString());
    }

    @Override
    protected List<String> getHelpEntries() {
        // Each entry is the variable name, its title and, for %mtnight only, a description,
        // separated by newlines.
        List<String> variables = new ArrayList<>();
        variables.add("%mtsunrise\n" + getString(R.string.sunrise_title) + "\n");
        variables.add("%mtsunset\n" + getString(R.string.sunset_title) + "\n");
        variables.add("%mtnight\n" + getString(R.string.mtnight_title) + "\n" + getString(R.string.mtnight_desc));
        return variables;
    }

    @Override
    protected void onFormCreate(Bundle savedInstance, Bundle initialData) {
        setContentView(R.layout.fire_get_twilight);

        latitudeField = (EditText) findViewById(R.id.editTextLat);
        longitudeField = (EditText) findViewById(R.id.editTextLon);
        timeField = (EditText) findViewById(R.id.editTextTime);
        typeSpinner = (Spinner) findViewById(R.id.spinnerType);

        // One button variable is reused for all three fields; each button is bound to its own
        // field before its click listener is set.
        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButtonLatitudeVar);
        bindVariableButton(imageButton, latitudeField);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.imageButtonLongitudeVar);
        bindVariableButton(imageButton, longitudeField);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.imageButtonTimeVar);
        bindVariableButton(imageButton, timeField);
        imageButton.setOnClickListener(this);

        List<OptionPositions> options = new ArrayList<>();
        // Values 0 to 3 match the cases in getBlurb. On restore, findPosition maps a saved value
        // back to a spinner position.
        options.add(new OptionPositions(getString(R.string.normal), 0));
        options.add(new OptionPositions(getString(R.string.civil), 1));
        options.add(new OptionPositions(getString(R.string.nautical), 2));
        options.add(new OptionPositions(getString(R.string.astronomical), 3));

        ArrayAdapter<OptionPositions> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        typeSpinner.setAdapter(arrayAdapter);

        // Fields are restored only on a first creation with extras; a missing TYPE extra falls
        // back to 0, the normal option.
        if (savedInstance == null && hasExtras(initialData)) {
            typeSpinner.setSelection(OptionPositions.findPosition(arrayAdapter, initialData.getInt("com.zenrotro.meteotask.extra.TYPE", 0)));
            latitudeField.setText(initialData.getString("com.zenrotro.meteotask.extra.LAT"));
            longitudeField.setText(initialData.getString("com.zenrotro.meteotask.extra.LON"));
            timeField.setText(initialData.getString("com.zenrotro.meteotask.extra.TIME"));
        }
    }

    @Override
    protected List<String> getExtraKeys() {
        // Only the keys of the three text fields are listed; the type extra is not among them.
        List<String> extras = new ArrayList<>();
        extras.add("com.zenrotro.meteotask.extra.LAT");
        extras.add("com.zenrotro.meteotask.extra.LON");
        extras.add("com.zenrotro.meteotask.extra.TIME");
        return extras;
    }

    @Override
    protected String getBlurb() {
        int position = ((OptionPositions) typeSpinner.getSelectedItem()).getValue();
        // Values 1, 2 and 3 name civil, nautical and astronomical twilight; any other value,
        // including 0, falls through to normal.
        switch (position) {
            case 1:
                return getString(R.string.blurb_twilight, getString(R.string.civil).toLowerCase());
            case 2:
                return getString(R.string.blurb_twilight, getString(R.string.nautical).toLowerCase());
            case 3:
                return getString(R.string.blurb_twilight, getString(R.string.astronomical).toLowerCase());
        }

        return getString(R.string.blurb_twilight, getString(R.string.normal).toLowerCase());
    }

    @Override
    public void onClick(View v) {
        // Every variable button shares this listener and passes its view id on to
        // onFieldButtonClick.
        onFieldButtonClick(v.getId());
    }

    @Override
    protected int getTimeoutMillis() {
        // 30000 ms, that is, 30 seconds.
        return 30000;
    }
}
