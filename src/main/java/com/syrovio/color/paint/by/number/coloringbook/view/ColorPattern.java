/*
 * Keeps a registry of tile patterns keyed by name, each with a background color, a dot color and a
 * shape, and builds a small repeating bitmap for a pattern only when asked. The static block fills
 * the registry when the class loads. getByName looks up a pattern and falls back to a default when
 * the name is unknown. getAll returns the registered patterns whose bitmap could be built.
 * getBitmap picks a static builder by shape, always with a cell size of 3, and caches the result
 * in the bitmap field; a builder that runs out of memory returns null, so that pattern is left out
 * of getAll and tried again on the next call.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ColorPattern {
	public enum PatternShape {
		SQUARE,
		CIRCLE,
		SOLID
	}

	private static final int bgColor1 = Color.parseColor("#dddddd");
	private static final int bgColor2 = Color.parseColor("#D9EAF3");
	private static final int bgColor3 = Color.parseColor("#9EBDE2");
	private static final int bgColor4 = Color.parseColor("#F5ECDE");
	private static final int bgColor5 = Color.parseColor("#F2B97A");
	private static final int bgColor6 = Color.parseColor("#E3F2DE");
	private static final int bgColor7 = Color.parseColor("#A6D992");
	private static final int bgColor8 = Color.parseColor("#F5E6E6");
	private static final int bgColor9 = Color.parseColor("#E28989");
	private static final int bgColor10 = Color.parseColor("#F3E4F0");
	private static final int bgColor11 = Color.parseColor("#E479CC");
	private static final int bgColor0 = Color.parseColor("#efefef");

	private static final int blueLine1 = Color.parseColor("#BFD7F3");
	private static final int blueLine2 = Color.parseColor("#4881C3");

	private static final int yellowLine1 = Color.parseColor("#F3DAA1");
	private static final int yellowLine2 = Color.parseColor("#E29035");

	private static final int greenLine1 = Color.parseColor("#B8EBB6");
	private static final int greenLine2 = Color.parseColor("#3E993C");

	private static final int purpleLine1 = Color.parseColor("#F0B3ED");
	private static final int purpleLine2 = Color.parseColor("#AF36A9");

	private static final int redLine1 = Color.parseColor("#ECB6B6");
	private static final int redLine2 = Color.parseColor("#C34E4E");

	/**
	 * Insertion order is kept, so getAll lists patterns in the order the static block adds them;
	 * adding a name that is already present replaces the stored pattern but keeps the name in its
	 * original position.
	 */
	public static class PatternRegistry extends LinkedHashMap<String, ColorPattern> {
		public void add(ColorPattern pattern) {
			super.put(pattern.name, pattern);
		}
	}

	/**
	 * Public and mutable. Every entry the static block below adds uses PatternShape.SQUARE, so
	 * each one renders as a checkerboard of its background and line color; "default" passes one
	 * color twice, which gives a single-color tile.
	 */
	public static PatternRegistry REGISTRY = new PatternRegistry();

	static {
		// default
		REGISTRY.add(new ColorPattern("default", PatternShape.SQUARE, bgColor1, bgColor1));
		REGISTRY.add(new ColorPattern("circle_classic", PatternShape.SQUARE, bgColor1, Color.parseColor("#aaaaaa")));
		// blue
		REGISTRY.add(new ColorPattern("circle_blue", PatternShape.SQUARE, bgColor2, blueLine1));
		REGISTRY.add(new ColorPattern("circle_blue_darker", PatternShape.SQUARE, bgColor3, blueLine2));
		// yellow
		REGISTRY.add(new ColorPattern("circle_yellow", PatternShape.SQUARE, bgColor4, yellowLine1));
		REGISTRY.add(new ColorPattern("circle_yellow_darker", PatternShape.SQUARE, bgColor5, yellowLine2));
		// green
		REGISTRY.add(new ColorPattern("circle_green", PatternShape.SQUARE, bgColor6, greenLine1));
		REGISTRY.add(new ColorPattern("circle_green_darker", PatternShape.SQUARE, bgColor7, greenLine2));
		// red
		REGISTRY.add(new ColorPattern("circle_red", PatternShape.SQUARE, bgColor8, redLine1));
		REGISTRY.add(new ColorPattern("circle_red_darker", PatternShape.SQUARE, bgColor9, redLine2));
		// purple
		REGISTRY.add(new ColorPattern("circle_purple", PatternShape.SQUARE, bgColor10, purpleLine1));
		REGISTRY.add(new ColorPattern("circle_purple_darker", PatternShape.SQUARE, bgColor11, purpleLine2));


		// light gray
		REGISTRY.add(new ColorPattern("circle_light_gray", PatternShape.SQUARE, bgColor0, Color.LTGRAY));

	}

	public String name;
	public PatternShape shape;
	public int backgroundColor;
	public int dotColor;
	public Bitmap bitmap;

	public ColorPattern(String name, PatternShape shape, int backgroundColor, int dotColor) {
		this.name = name;
		this.shape = shape;
		this.backgroundColor = backgroundColor;
		this.dotColor = dotColor;
	}

	/**
	 * Draws a tile 4 × strokeWidth on a side, with a circle of radius strokeWidth at the center
	 * and one centered on each corner. The bitmap edges clip each corner circle to a quarter, and
	 * the quarters join into whole circles where four tiles meet, so repeating the tile gives a
	 * staggered grid of dots. With strokeWidth 3 the tile is 12 px and the center circle sits at
	 * (6, 6).
	 */
	public static Bitmap createCircleBitmap(int backgroundColor, int circleColor, int strokeWidth) {
		Bitmap bitmap = null;
		try {
			int bitmapSize = 4 * strokeWidth;
			bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			canvas.drawColor(backgroundColor);//draw background
			circlePaint.setColor(circleColor);
			canvas.drawCircle((bitmapSize) / 2, bitmapSize / 2, strokeWidth, circlePaint);//draw center
			canvas.drawCircle(0, 0, strokeWidth, circlePaint);//draw top left
			canvas.drawCircle(bitmapSize, 0, strokeWidth, circlePaint);//draw top right
			canvas.drawCircle(bitmapSize, bitmapSize, strokeWidth, circlePaint);//draw bottom right
			canvas.drawCircle(0, bitmapSize, strokeWidth, circlePaint);//draw bottom left
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns a tile 4 × strokeWidth on a side filled only with the background color, or null if
	 * the allocation runs out of memory.
	 */
	public static Bitmap createSolidBitmap(int backgroundColor, int strokeWidth) {
		Bitmap bitmap = null;
		try {
			int bitmapSize = 4 * strokeWidth;
			bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(backgroundColor);//draw background
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Builds a 2×2 bitmap whose rows are color1, color2 and then color2, color1, then scales it
	 * without filtering so each pixel becomes a block pixelWidth on a side; pixelWidth 3 gives a
	 * 6×6 checkerboard tile with sharp edges. Returns null if either allocation runs out of
	 * memory.
	 */
	public static Bitmap createSquareBitmap(int color1, int color2, int pixelWidth) {
		Bitmap bitmap = null;
		try {
			int data[] = {color1, color2, color2, color1};
			Bitmap pattern = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			pattern.setPixels(data, 0, 2, 0, 0, 2, 2);
			int patternWidth = pattern.getWidth() * pixelWidth;
			int patternHeight = pixelWidth * pattern.getWidth();
			bitmap = Bitmap.createScaledBitmap(pattern, patternWidth, patternHeight, false);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Any name not in the registry, including null, falls back to "circle_classic"; the result is
	 * null only if that entry is absent.
	 */
	public static ColorPattern getByName(String name) {
		if (!REGISTRY.containsKey(name)) {
			name = "circle_classic";
		}
		return REGISTRY.get(name);
	}

	public int getDotColor() {
		return dotColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public String getName() {
		return name;
	}

	/**
	 * Calls getBitmap on each pattern, so the first call builds and caches every tile; patterns
	 * whose tile came back null are left out.
	 */
	public static ArrayList<ColorPattern> getAll() {
		ArrayList<ColorPattern> patterns = new ArrayList<>();
		for (ColorPattern pattern : REGISTRY.values()) {
			if (pattern.getBitmap() != null) {
				patterns.add(pattern);
			}
		}
		return patterns;
	}

	public Bitmap getBitmap() {
		if (bitmap != null) {
			return bitmap;
		}

		int cellSize = 3;

		if (shape == PatternShape.CIRCLE) {
			bitmap = createCircleBitmap(backgroundColor, dotColor, cellSize);
		} else if (shape == PatternShape.SQUARE) {
			bitmap = createSquareBitmap(backgroundColor, dotColor, cellSize);
		} else if (shape == PatternShape.SOLID) {
			bitmap = createSolidBitmap(backgroundColor, cellSize);
		}
		return bitmap;
	}
}
