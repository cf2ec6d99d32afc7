/*
 * Computes a 64-bit perceptual hash: the image is drawn into a 32x32 grayscale bitmap, transformed
 * with a two-dimensional DCT, and the 63 lowest-frequency coefficients other than the DC term are
 * compared with their mean to set one bit each. The cosine table is built once per instance and
 * reused by every hash call.
 */
package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class PerceptualHash {
	private double[][] cosineTable;

	public PerceptualHash() {
		initCosineTable();
	}

	public byte[] hash(Bitmap input) throws Exception {

		//
		// 1. Reduce color.
		// The image is drawn into a 32x32 grayscale bitmap.
		//

		input = toGrayscale(input);

		// Indexed [x][y]; the loops cover the 32x32 grayscale bitmap, because input was just
		// replaced by it.
		double[][] vals = new double[32][32];
		for (int x = 0; x < input.getWidth(); ++x) {
			for (int y = 0; y < input.getHeight(); ++y) {
				vals[x][y] = grayAt(input, x, y);
			}
		}

		//
		// 2. Compute the 32x32 DCT.
		//

		double[][] dctVals = dct(vals);

		//
		// 3. Compute the average value of the top-left 8x8 (lowest
		// frequency) DCT values, excluding the DC coefficient.
		//

		double total = 0;

		for (int x = 0; x < 8; ++x) {
			for (int y = 0; y < 8; ++y) {
				if (x == 0 && y == 0) {
					continue;
				}
				total += dctVals[x][y];
			}
		}

		// 63 coefficients were summed: the 8x8 block minus the DC term.
		total /= 63;

		//
		// 4. Set the 63 hash bits to 0 or 1 depending on whether each of
		// these DCT values is above or below the average value.
		//

		byte[] ret = new byte[8];

		int pos = 0;

		for (int x = 0; x < 8; ++x) {
			for (int y = 0; y < 8; ++y) {
				if (x == 0 && y == 0) {
					continue;
				}
				if (dctVals[x][y] > total) {
					// Bits are packed most significant first, so pos 9 sets bit 6 of byte 1; only
					// 63 positions are written, leaving the lowest bit of byte 7 at 0.
					ret[pos / 8] |= (1 << (7 - (pos % 8)));
				} else {
					ret[pos / 8] &= ~(1 << (7 - (pos % 8)));
				}
				++pos;
			}
		}

		return ret;
	}

	/**
	 * Draws the source at its own size at the origin with zero saturation, so only its top-left
	 * 32x32 pixels reach the result; SignatureExtractor scales to 32x32 beforehand.
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
	    int width, height;
	    height = 32;
	    width = 32;

	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    return bmpGrayscale;
	}

	/**
	 * Reads the blue byte, which equals the gray level once saturation is zero.
	 */
	private int grayAt(Bitmap img, int x, int y) {
		return img.getPixel(x, y) & 0xff;
	}

	private void initCosineTable() {
		cosineTable = new double[32][32];
		for (int i=0; i<32; i++) {
			for (int j=0; j<32; j++) {
				// Entry [i][j] is cos((2i+1)jπ/64), the DCT-II basis value for sample i at
				// frequency j.
				cosineTable[i][j] = Math.cos(((2*i+1) / 64.0) * j * Math.PI);
			}
		}
	}

	/**
	 * Direct quadruple sum, about a million multiply-adds per hash.
	 */
	private double[][] dct(double[][] vals) {
		double[][] ret = new double[32][32];
		
		for (int u=0; u<32; u++) {
			for (int v=0; v<32; v++) {
				double total = 0;
				
				for (int i=0; i<32; i++) {
					for (int j=0; j<32; j++) {
						total += cosineTable[i][u] * cosineTable[j][v] * vals[i][j];
					}
				}
				
				// The 1/√2 factor at frequency 0 and the 2/32 scale make the transform
				// orthonormal.
				total *= normalizationFactor(u) * normalizationFactor(v) * (2.0 / 32.0);
				
				ret[u][v] = total;
			}
		}
		
		return ret;
	}

	private double normalizationFactor(int i) {
		return i == 0 ? 1.0 / Math.sqrt(2) : 1.0;
	}

}
