/*
 * A tile for one image-edit option. Each Option yields a resource name through toString, and the
 * constructor looks up a drawable and a string by that name and shows them in the shared option
 * layout. The view keeps its own selected flag beside the View state and reports the option name
 * through getOptionString.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilia.hgr.R;

public class EditOptionView extends LinearLayout implements OptionSelect {

    public enum Option {
        CROP("crop"),
        ROTATE("rotate"),
        BRIGHTNESS("brightness"),
        CONTRAST("contrast"),
        WARMTH("warmth"),
        SHARPEN("sharpen"),
        SATURATION("saturation");


        private final String option;

        private Option(String option) {
            this.option = option;
        }

        /**
         * Builds the name shared by the icon and the label, so CROP becomes edit_crop; changing a
         * constant's text means both resources must carry the new name.
         */
        @Override
        public String toString() {
            return "edit_" + option;
        }
    }

    private ImageView imageView;
    private TextView textView;
    private Option option;
    private int drawableId;
    private boolean selected = false;

    public EditOptionView(Context context, Option option) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_edit_option_view, this, true);
        this.option = option;
        drawableId = getResId(context, "drawable", option.toString());

        imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageResource(drawableId);

        textView = (TextView) findViewById(R.id.name);
        textView.setText(getResId(context, "string", option.toString()));
    }

    @Override
    public String getOptionString() {
        return option.toString();
    }

    /**
     * Returns this view's own flag, which setSelected keeps with the View selected state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Both copies are set together so isSelected and the View's own selected state agree.
        this.selected = selected;
        super.setSelected(selected);
    }

    /**
     * getIdentifier finds a resource by name and type in this app's package and returns 0 when
     * none exists.
     */
    private int getResId(Context context,String variableType,String variableName) {
        return getResources().getIdentifier(variableName,variableType,context.getPackageName());
    }

    public Option getOption() {
        return option;
    }
}
