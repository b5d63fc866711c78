/*
 * Checks that ColorPattern.getByName falls back to circle_classic for an unknown name, that getAll
 * keeps REGISTRY's key order, and that createSquareBitmap alternates its two colours cell by cell.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPatternTest {

    @Test
    public void unknownNameFallsBackToClassicAndGetAllKeepsRegistryOrder() {
        assertEquals("circle_classic", ColorPattern.getByName("no_such_pattern").getName());
        assertEquals("circle_blue", ColorPattern.getByName("circle_blue").getName());
        List<String> names = new ArrayList<>();
        for (ColorPattern pattern : ColorPattern.getAll()) {
            names.add(pattern.getName());
        }
        // List equality also compares order, so getAll must return patterns in REGISTRY key order.
        assertEquals(new ArrayList<>(ColorPattern.REGISTRY.keySet()), names);
    }

    @Test
    public void squareTileAlternatesItsTwoColours() {
        // A cell size of 3 gives a 6-pixel tile: (0,0) and (5,5) take the first colour, and (3,0)
        // and (0,3) take the second.
        Bitmap tile = ColorPattern.createSquareBitmap(Color.RED, Color.BLUE, 3);
        assertEquals(6, tile.getWidth());
        assertEquals(Color.RED, tile.getPixel(0, 0));
        assertEquals(Color.BLUE, tile.getPixel(3, 0));
        assertEquals(Color.BLUE, tile.getPixel(0, 3));
        assertEquals(Color.RED, tile.getPixel(5, 5));
    }
}
