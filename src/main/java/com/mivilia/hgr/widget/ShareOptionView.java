/*
 * Builds one share button from an inflated layout with an icon and a label. The icon is a drawable
 * found by name at runtime from the option's key, and the label is the enum constant's name.
 * getOption lets callers tell which target a view stands for.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilia.hgr.R;

@SuppressWarnings("WeakerAccess")
public class ShareOptionView extends LinearLayout {

    public enum Option {
        FACEBOOK("facebook"),
        TWITTER("twitter"),
        INSTAGRAM("instagram"),
        PATH("path"),
        MORE("more");

        /**
         * For example INSTAGRAM has key "instagram", so toString gives "share_instagram", the
         * drawable name looked up.
         */
        private final String option;

        Option(String option) {
            this.option = option;
        }

        @Override
        public String toString() {
            return "share_" + option;
        }
    }

    private ImageView imageView;
    private TextView textView;
    private Option option;
    private int drawableId;
    private boolean selected = false;

    public ShareOptionView(Context context, Option option) {
        super(context);
        // Attaching to this makes the inflated children part of this view, so findViewById below
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.widget_share_option_view, this, true);
        this.option = option;
        drawableId = getResId(context, "drawable", option.toString());
        imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageResource(drawableId);
        textView = (TextView) findViewById(R.id.name);
        // name() gives the constant as declared, such as "FACEBOOK", not the lowercase key.
        textView.setText(option.name());
    }

    private int getResId(Context context, String type, String option) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return getResources().getIdentifier(option, type, context.getPackageName());
    }

    public Option getOption() {
        return option;
    }
}
