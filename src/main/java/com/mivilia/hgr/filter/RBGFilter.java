/*
 * Builds a red/blue channel-split look in two stages that share static state. initRBGFilter copies
 * a source bitmap into two translucent layers, one with red forced to full and one with blue
 * forced to full, and runs each through a GPU overlay blend with a drawable mask followed by
 * stronger saturation. decodeRBGBitmap then draws a bitmap and slides the two layers horizontally
 * in opposite directions. initRBGFilter must run first, because width, height and both layers are
 * set only there.
 */
package com.mivilia.hgr.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.mivilia.hgr.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class RBGFilter
{
	/**
	 * Written in as a channel value, not added to one: 255 gives the red layer full red and the
	 * blue layer full blue.
	 */
	static private int offset = 255;

	static private int g_offset = 40;
	static private int b_offset = 20;
	static private int r_offset = 5;
	static private int progress = 50;
	static private int xOffset = 0;

	/**
	 * Size of the bitmap last passed to initRBGFilter; decodeRBGBitmap sizes its output from
	 * these, not from its own src.
	 */
	static private int width;
	static private int height;
	static private int angle;


	private static Bitmap resultBitmapR;
	private static Bitmap resultBitmapG;
	private static Bitmap resultBitmapB;

	private static Bitmap redMask;
	private static Bitmap blueeMask;


	static public void initRBGFilter(Context applicationContext,Bitmap src,int progress){

		// Maps progress 0–100 to degrees, so progress 50 gives 180.
		angle = (int) (progress/100f*360);
		Log.i("","RGB " + progress +"   angle = " +  angle);

		width  = src.getWidth();
		height = src.getHeight();

		int[] pixels = new int[width * height];
		int[] temp = new int[width * height];

		src.getPixels(temp, 0, width, 0, 0, width, height);
		src.getPixels(pixels, 0, width, 0, 0, width, height);

		int[] pixelsR = new int[width * height];
		int[] pixelsB = new int[width * height];

		resultBitmapR = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		resultBitmapB = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);

		redMask = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.red_mask);
		blueeMask = BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.green_mask);

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {

				int index = y * width + x;
				int pixColor = pixels[index];

				int R = Color.red(pixColor);
				int G = Color.green(pixColor);
				int B = Color.blue(pixColor);
				int alpha = Color.alpha(pixColor);

				int pixelR = R + offset;
				int pixelG = G + offset;
				int pixelB = B + offset;

				pixelR = checkepixel(pixelR);
				pixelB = checkepixel(pixelB);
				pixelG = checkepixel(pixelG);

				// Each layer keeps two original channels and replaces the third with 255; alpha
				// 165 and 140 let the base image show through once they are layered.
				pixelsB[index] = Color.argb(165, R, G, offset);
				pixelsR[index] = Color.argb(140, offset, G, B);
			}

		resultBitmapR.setPixels(pixelsR,0,width,0,0,width,height);
		resultBitmapB.setPixels(pixelsB,0,width,0,0,width,height);

		resultBitmapR = getMaskBitmap(applicationContext,redMask,resultBitmapR);
		resultBitmapB = getMaskBitmap(applicationContext,blueeMask,resultBitmapB);
	}

	static public Bitmap decodeRBGBitmap(Bitmap src,int progress,Context applicationContext){

		// The shift is split evenly. Progress 30 moves the red layer 15 px right and the blue
		// layer 15 px left; integer division drops the odd pixel, so 31 also gives 15 each way.
		xOffset = progress;

		Paint mPaint = new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newb);

		// src is drawn unscaled at the origin, so a source larger than the init size is cropped
		// and a smaller one leaves transparent edges.
		canvas.drawBitmap(src, 0, 0, null);

		Matrix matrixR = new Matrix();
		matrixR.setTranslate(xOffset/2,0);
		canvas.drawBitmap(resultBitmapR,matrixR,mPaint);

		Matrix matrixB = new Matrix();
		matrixB.setTranslate(-xOffset/2,0);
		canvas.drawBitmap(resultBitmapB,matrixB,mPaint);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return newb;
	}


	/**
	 * Folds a value into 0–255: negatives are mirrored, so -20 becomes 20, and anything above 255,
	 * such as 300, becomes 255.
	 */
	private static int checkepixel(int pixel) {
		int pixelR = pixel;
		if(pixel < 0)
			pixelR = -pixel;

		if(pixelR>255){
			pixelR = 255;
		}
		return pixelR;
	}

	public static Bitmap convertToBlue(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		int[] pixels = new int[width * height];
		int pixColor;

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		for(int y = 0; y<height;y++)
			for (int x = 0; x < width; x++) {
				pixColor = pixels[y * width + x];
				int red = checkepixel((int) (Color.red(pixColor) * 1.15));
				int green = checkepixel(Color.green(pixColor));
				// Red gains 15% and blue 40%, clamped at 255, so blue 200 gives 280 and is stored
				// as 255; green and alpha pass through unchanged.
				int blue = checkepixel((int) (Color.blue(pixColor) * 1.4));
				int alpha = checkepixel(Color.alpha(pixColor));

				int color = Color.argb(alpha, red, green, blue);
				pixels[y * width + x] = color;
			}

		Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return newBmp;
	}

	/**
	 * Runs two passes on one GPUImage instance: an overlay blend with mask as the overlay layer,
	 * then a saturation filter at 2.0, which pushes colour intensity past the input's.
	 */
	private static Bitmap getMaskBitmap(Context applicationContext,Bitmap mask,Bitmap srcBitmap) {
		GPUImageOverlayBlendFilter filter = new GPUImageOverlayBlendFilter();
		filter.setBitmap(mask);

		GPUImage mGPUImage = new GPUImage(applicationContext);
		mGPUImage.setImage(srcBitmap);
		mGPUImage.setFilter(filter);
		// One filter at a time: the blended image is what the saturation pass works on.
		mGPUImage.setImage(mGPUImage.getBitmapWithFilterApplied());

		GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(2.0f);
		mGPUImage.setFilter(saturationFilter);

		return mGPUImage.getBitmapWithFilterApplied();
	}

	/**
	 * Polar-to-Cartesian x for an angle in degrees; radius 10 at 60 degrees gives 5.
	 */
	private static int getX(int radius,int arc){
		return (int) (radius * Math.cos(arc*Math.PI/180));
	}
	/**
	 * Matching y component; radius 10 at 90 degrees gives 10.
	 */
	private static int getY(int radius,int arc){
		return (int) (radius * Math.sin(arc*Math.PI/180));
	}
}
