/*
 * Builds its filter form at run time from the layer passed in the intent. Each filter gets a
 * label, then either a slider with a value text for "radius" or a one-line text field for anything
 * else. Controls are kept by the name their value is stored under, so onClick can write them back
 * into the layer's own filter value map. On save the changed layer goes back as the result extra.
 * The caller must pass a layer, because onCreate reads it unconditionally.
 */
package com.pelvalia.player.geo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.data.Filter;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;

import java.util.HashMap;

/**
 * Shows the filters a layer offers ("extra:layer"): a slider for the radius, a text field for the
 * keyword and each of the layer's own. Save returns the layer with the new values (RESULT_OK),
 * cancel returns nothing.
 */
public class FilterSettingsActivity extends Activity implements View.OnClickListener {

    /**
     * The layer from the intent; on save it is changed in place and returned.
     */
    private Layer20 layer;

    /** The control of each filter, by the name its value goes under. */
    private final HashMap<String, View> controls = new HashMap<String, View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layar_activity_filter_settings);
        setTitle(R.string.filters);

        layer = (Layer20) getIntent().getParcelableExtra("extra:layer");
        // This is the layer's own map, and the same map is edited on save.
        HashMap<String, String> values = layer.getFilterValues();
        LinearLayout root = (LinearLayout) findViewById(R.id.filtersRoot);
        for (Filter filter : layer.getFilter().getOptions()) {
            String name = nameOf(filter);
            TextView label = new TextView(this);
            // The label text is the "label" param, else the filter's name.
            label.setText(filter.params != null ? filter.params.optString("label", name) : name);
            root.addView(label);

            View control;
            if ("radius".equals(filter.type)) {
                // The radius in meters, from 0 to the filter's "max".
                final TextView valueText = new TextView(this);
                SeekBar slider = new SeekBar(this);
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Keeps the shown meters in step with the slider while it moves.
                        valueText.setText(getString(R.string.custom_filter_range_text, progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The max defaults to 5000 when the params or their "max" are missing.
                slider.setMax(filter.params != null ? filter.params.optInt("max", 5000) : 5000);
                String value = values.get(name);
                // An empty or missing stored value starts the slider at its max; for example, max
                // 5000 and no value gives 5000.
                slider.setProgress(TextUtils.isEmpty(value) ? slider.getMax() : Integer.parseInt(value));
                // Set by hand because setProgress to an unchanged value, such as 0 on a new
                // slider, fires no change callback and would leave the text empty.
                valueText.setText(getString(R.string.custom_filter_range_text, slider.getProgress()));
                root.addView(valueText);
                control = slider;
            } else {
                EditText text = new EditText(this);
                text.setSingleLine();
                text.setText(values.get(name));
                control = text;
            }
            root.addView(control);
            // A later filter with the same name replaces the earlier one in this map, so only its
            // value is saved, although both stay on screen.
            controls.put(name, control);
        }

        findViewById(R.id.buttonSave).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
    }

    /**
     * The name a filter's value goes under: its "name", else its type.
     */
    private static String nameOf(Filter filter) {
        // Example: params without "name" and type "keyword" give "keyword".
        return filter.params != null ? filter.params.optString("name", filter.type) : filter.type;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonSave) {
            HashMap<String, String> values = layer.getFilterValues();
            for (String name : controls.keySet()) {
                View control = controls.get(name);
                // The slider's progress is saved as decimal text, so onCreate can parse it back.
                if (control instanceof SeekBar) {
                    values.put(name, Integer.toString(((SeekBar) control).getProgress()));
                } else {
                    values.put(name, ((EditText) control).getText().toString());
                }
            }
            // Flags the filter as changed on every save, even when no value differs.
            layer.getFilter().setChanged(true);
            Intent result = new Intent();
            result.putExtra("extra:layer", layer);
            setResult(RESULT_OK, result);
        } else {
            // Any other click, i.e. cancel, returns no data.
            setResult(RESULT_CANCELED);
        }
        // Both paths close the screen.
        finish();
    }
}
