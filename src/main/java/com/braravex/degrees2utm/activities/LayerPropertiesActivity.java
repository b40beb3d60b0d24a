/*
 * Shows and edits one map layer's name, type, item count, bounds, colour and transparency, and for
 * point layers lists its points. The caller hands over the layer and a change listener through
 * static fields via setLayer, which must run before creation because onCreate reads the layer at
 * once. Two tabs switch between scrollView and listLayout. Colour and transparency edits are
 * written straight into the layer and reported through listener.onChanged. Name edits rename the
 * layer as they are typed, and onPause sends one notification for them.
 */
package com.braravex.degrees2utm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvotra.core.views.CustomEditText;

import app.adapter.ColorAdapter;
import app.adapter.PointAdapter;
import app.coordinate.IndexHolder;
import app.map.Layer;
import androidx.core.content.ContextCompat;
import app.prefs.GeometryType;
import app.resources.Colors;
import app.resources.Ids;
import app.resources.Layouts;
import app.resources.Strings;
import app.ads.BaseActivity;

public class LayerPropertiesActivity extends BaseActivity {

    public interface ChangeListener { void onChanged();  }
    /**
     * Static so a caller can pass the layer and listener without an Intent; both stay set until
     * setLayer is called again.
     */
    public static ChangeListener listener = null;
    public static Layer layer = null;
    public Activity  activity;
    public TextView firstTab, secondTab;
    public LinearLayout listLayout;
    public ScrollView scrollView;
    /**
     * text holds the last trimmed name read by the watcher and stays null until the name field is
     * edited; originalName keeps the layer's name as it was on opening.
     */
    public String text, originalName;
    public CustomEditText nameEdit;
    public ImageView colorPreview;
    public TextView opacityLabel;
    public SeekBar opacitySeekBar;

    public static void setLayer(Layer newLayer, ChangeListener newListener) {
        listener = newListener;
        layer = newLayer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.layer_properties);

        activity = this;

        firstTab = findViewById(Ids.first_tab);
        secondTab = findViewById(Ids.second_tab);
        listLayout = findViewById(Ids.list_layout);
        scrollView = findViewById(Ids.scroll_view);

        // The first tab starts in tab_initial rather than tab_selected, and listLayout is hidden,
        // so scrollView is the panel shown first.
        firstTab.setTextColor(ContextCompat.getColor(this, Colors.tab_initial));
        secondTab.setTextColor(ContextCompat.getColor(this, Colors.tab_unselected));
        listLayout.setVisibility(View.GONE);

        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstTab.setTextColor(ContextCompat.getColor(activity, Colors.tab_selected));
                secondTab.setTextColor(ContextCompat.getColor(activity, Colors.tab_unselected));
                scrollView.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstTab.setTextColor(ContextCompat.getColor(activity, Colors.tab_unselected));
                secondTab.setTextColor(ContextCompat.getColor(activity, Colors.tab_selected));
                scrollView.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
            }
        });

        findViewById(Ids.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        originalName = layer.getName();
        nameEdit = findViewById(Ids.name_edit);
        nameEdit.setText(layer.getName());
        // The watcher is attached after setText, so filling in the current name does not fire it
        // and text stays null.
        nameEdit.addTextChangedListener(nameWatcher);
        ((TextView)findViewById(Ids.type_text)).setText(layer.getType().toString());
        ((TextView)findViewById(Ids.count_text)).setText(String.valueOf(layer.getItemCount()));
        ((TextView)findViewById(Ids.bounds_text)).setText(layer.getBoundsText());
        // Only point layers get a point list; for any other type the whole points section is
        // hidden.
        if (layer.getType() == GeometryType.POINT) {
            ListView listView = findViewById(Ids.point_list);
            listView.setDivider(null);
            listView.setEmptyView(findViewById(Ids.empty_view));
            listView.setAdapter(new PointAdapter(activity, layer.getPoints()));
        }
        else
            findViewById(Ids.points_section).setVisibility(View.GONE);
        // Looked up before the seek bar is set up, since updateOpacityLabel sets its alpha.
        colorPreview = findViewById(Ids.color_preview);
        colorPreview.setBackgroundColor(layer.getColor());

        GridView colorGrid = findViewById(Ids.color_grid);
        ColorAdapter adapter = new ColorAdapter(activity);
        // A colour tap updates the preview, recolours the layer and notifies the listener at once,
        // with no confirm step.
        adapter.setOnColorSelectListener(new ColorAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(IndexHolder holder, int position) {
                colorPreview.setBackgroundColor(holder.getValue());
                layer.applyColor(holder.getValue());
                listener.onChanged();
            }
        });
        colorGrid.setAdapter(adapter);
        // Raster layers get no colour choice, so the grid is hidden and the second tab is titled
        // for transparency instead.
        if (layer.getType() == GeometryType.RASTER) {
            secondTab.setText(getString(Strings.transparency));
            colorGrid.setVisibility(View.GONE);
        }


        opacityLabel = findViewById(Ids.opacity_label);
        opacitySeekBar = findViewById(Ids.opacity_seek_bar);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress changes only refresh the label and preview; the layer itself receives the
            // value when a touch starts and when it stops.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateOpacityLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                layer.applyTransparency(seekBar.getProgress());
                listener.onChanged();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                layer.applyTransparency(seekBar.getProgress());
                listener.onChanged();
            }
        });
        // Setting the progress fires onProgressChanged when the value differs; the explicit call
        // below refreshes the label when it does not, such as a stored value equal to the current
        // progress.
        opacitySeekBar.setProgress(layer.getTransparency());
        updateOpacityLabel();
    }

    public final void updateOpacityLabel() {
        int transparency = opacitySeekBar.getProgress();
        // Transparency is shown as a percentage: 30 gives alpha (100 - 30) * 255 = 17850, and
        // 17850 / 100 / 255 = 0.7 as the preview's view alpha.
        double alpha = (100 - transparency) * 255;
        opacityLabel.setText(activity.getString(Strings.transparency) + ": " + transparency + "%");
        colorPreview.setAlpha((float) (alpha / 100.0 / 255.0));
    }
    public final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than s; the trimmed result is what gets stored, so
            // surrounding spaces are not saved.
            text = nameEdit.getText().toString().trim();
            // A blank name only shows an error, and the layer keeps its last non-empty name.
            if (text.isEmpty()) {
                nameEdit.setError(activity.getString(Strings.name_required));
                nameEdit.requestFocus();
            } else {
                nameEdit.setError(null);
                // Each accepted keystroke renames the layer right away without notifying the
                // listener; the notification comes in onPause.
                if (layer != null) layer.setName(text);
            }
        }

        @Override
        public void afterTextChanged(Editable etText) {}
    };

    @Override
    public void onPause() {
        super.onPause();
        // text stays null until the name field is edited, so a visit that never touches the name
        // sends no change notification here. An empty name, which the watcher refused, is not
        // written.
        if (listener != null)
            if (text != null) {
                if (!text.isEmpty()) layer.setName(text);
                listener.onChanged();
            }
    }

}
