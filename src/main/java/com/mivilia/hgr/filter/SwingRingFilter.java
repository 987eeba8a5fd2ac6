/*
 * Tears an image into horizontal strips by shifting each row sideways by a random amount,
 * alternating left and right, and returns the result on a new bitmap.
 */
package com.mivilia.hgr.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class SwingRingFilter {

	/**
	 * Static, so it is shared across calls, but it is reassigned at row 0 before it is first read.
	 */
	static private int offsetX = 30;
	static private int offsetY = 1;

	static public Bitmap decode(Bitmap src,int offset){

		int width  = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];

		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] res = new int[width * height];
		Bitmap resultBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);

		Boolean tag = true;
		for (int y = 0; y < height; y++){

			// Because offsetY is 1, this runs on every row: each row flips direction and draws a
			// new shift. Row 0 starts with tag false, so it shifts right.
			if(y%offsetY==0){
				if(tag==false){
					tag = true;
				}else{
					tag = false;
				}
				// The shift lies in [0, 0.9·offset). With offset 0 the remainder is NaN, which
				// casts to 0, so no row moves.
				offsetX = (int) (((Math.random() * 1000) % offset)*0.9);
			}
			for (int x = 0; x < width; x++){

				int index = y * width + x;
				int pixColor = pixels[index];
				int R = Color.red(pixColor);
				int G = Color.green(pixColor);
				int B = Color.blue(pixColor);
				int alpha = Color.alpha(pixColor);

				if(tag){
					// Rows are indexed as one flat array, so a shift can pull pixels in from the
					// neighbouring row. Slots whose source falls outside the array stay 0, which
					// is transparent black.
					if(offsetX+index < width*height)
						res[index] = pixels[offsetX+index];

				}else{
					if(index > offsetX)
						res[index] = pixels[index-offsetX];
				}
			}
		}

		Paint mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newb);

		resultBitmap.setPixels(res,0,width,0,0,width,height);
		canvas.drawBitmap(resultBitmap,new Matrix(),mPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return newb;
	}
}
