/*
 * Inflates its layout into this RelativeLayout and has Picasso load the image at the given URL
 * into the image child, which fills in asynchronously after construction; only a code constructor
 * exists.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivilia.hgr.R;
import com.squareup.picasso.Picasso;

public class LoadingImageView extends RelativeLayout {

    public LoadingImageView(final Context context, String imageUrl) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_loading_image_view, this, true);

        ImageView imageView = (ImageView) findViewById(R.id.image);
        Picasso.with(context)
                .load(imageUrl)
                .into(imageView);
    }
}
