/*
 * A tile for one image filter. The constructor resolves a drawable and a string named by the
 * option's toString value and shows them in the same option layout the edit tiles use. Unlike the
 * edit tile, it does not override the selection methods, so selection lives only in the View
 * state.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilia.hgr.R;

public class FilterOptionView extends LinearLayout implements OptionSelect {
    public enum Option {
        HALF_TONE("half_tone"),
        RGB_SHIFT("rgb_shift"),
        DISTORTION("distortion"),
        POLYGON("polygon"),
        DIGITAL_MESH("digital_mesh"),
        SPIRAL("spiral"),
        DOT_MATRIX("dot_matrix"),
        CHROME_MASK("chrome_mask"),
        ROBOT_EYE("robot_eye"),
        ROBOT_FACE("robot_face");

        private final String option;

        private Option(String option) {
            this.option = option;
        }

        /**
         * Prefixes the name with filter_, so RGB_SHIFT looks up filter_rgb_shift for both the icon
         * and the label.
         */
        @Override
        public String toString() {
            return "filter_" + option;
        }
    }

    private Option option;

    public FilterOptionView(Context context, Option option) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_edit_option_view, this, true);
        this.option = option;
        ImageView imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageResource(getResId(context, "drawable", option.toString()));

        TextView textView = (TextView) findViewById(R.id.name);
        textView.setText(getResId(context, "string", option.toString()));
    }

    @Override
    public String getOptionString() {
        return option.toString();
    }

    public Option getOption() {
        return option;
    }

    /**
     * Returns 0 when no resource of that name and type exists in the app package.
     */
    private int getResId(Context context, String variableType, String variableName) {
        return getResources().getIdentifier(variableName, variableType, context.getPackageName());
    }
}
