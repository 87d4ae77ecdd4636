package net.cynelin.pagetoflip.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Resizes a Bitmap and draws a rounded shadow behind it.
 */
public class ShadowTransformation extends ResizeTransformation {

	final int dif;
	
	public ShadowTransformation(int x, int y, int dif) {
		super(x, y);
		// Shadow width is dif percent of the target height plus one. dif 5 and y 200 give 11 px,
		// and never less than 1 for dif 0.
		this.dif = dif * y / 100 + 1;
	}

	@Override
	public String key() { 
		// A distinct key keeps cached shadow results apart from plain resizes.
		return super.key() + "shadow";
	}

	@Override
	public Bitmap transform(Bitmap baseSource) {
		final Bitmap source = super.transform(baseSource);
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int newW = w - dif;
		final int newH = h - dif;
		
		final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Bitmap scaled = Bitmap.createScaledBitmap(source, newW, newH, true);
		if (source != scaled) source.recycle();
		
		final Canvas canvas = new Canvas(bmp);
		
		final Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		// Each layer gets alpha 300 / dif, e.g. 27 for 11 layers, and at most 255 for a single
		// layer. The overlapping layers darken towards the middle.
		paint.setAlpha(Math.min(255, 300 / dif));
		
		for (int i = 0; i < dif; i++) {			
			canvas.drawRoundRect(new RectF(i + 0, i / 2 + 0, w - i, h - i), dif / 2, dif / 2, paint);
		}
		
		// The image shrinks by dif and moves dif/2 right and dif/4 down, so the shadow shows
		// mostly at the bottom and right.
		canvas.drawBitmap(scaled, dif / 2, dif / 4, null);
		if (scaled != bmp) scaled.recycle();
		return bmp;
	}
	
}
