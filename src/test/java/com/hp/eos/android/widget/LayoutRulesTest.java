/*
 * Builds bare "label" widgets from key/value maps against a fixed 320 x 200 parent and checks the
 * rectangle each one measures to. Also checks how ColorUtils turns objects into colours, falling
 * back to a default. Bootstrap's index page sandbox serves only as the widgets' owner. Each
 * measurement builds a new widget, so tests share nothing but that sandbox.
 */
package com.hp.eos.android.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.solrotor.tni.ui.activity.AppStart;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a widget's margins and sizes place it in its parent, and how colours are read.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {
    /**
     * Every expected rectangle below is worked out from this 320 x 200 size.
     */
    private static final ESize PARENT = new ESize(320, 200);
    private PageSandbox page;

    @Before
    public void start() throws Exception {
        AppStart.start();
        page = AppStart.globalSandbox().getPageSandbox("Bootstrap", "index");
    }

    /**
     * Keys and values alternate, so an odd count reads past the end and throws. qName picks the
     * widget type, and a later "qName" key would replace it.
     */
    private ERect measure(Object... keysAndValues) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("qName", "label");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        AbstractUIWidget<?> widget = WidgetFactory.createWidget(ModelDataFactory.parse(data), page);
        return widget.measureRect(PARENT);
    }

    /**
     * The 0.01 tolerance absorbs float rounding from percentage sizes.
     */
    private static void assertRect(float x, float y, float width, float height, ERect rect) {
        assertEquals(x, rect.x, 0.01f);
        assertEquals(y, rect.y, 0.01f);
        assertEquals(width, rect.width, 0.01f);
        assertEquals(height, rect.height, 0.01f);
    }

    @Test
    public void sizesResolveAgainstWhatTheLeadingMarginLeaves() {
        // Width 50% is taken of what marginLeft leaves: (320 - 10) / 2 = 155. Height 25% is taken
        // of 200 - 20 = 180, giving 45. In the second case the width is 320 - 20 - 10 = 290.
        assertRect(10, 20, 155, 45, measure("marginLeft", 10, "marginTop", 20, "width", "50%", "height", "25%"));
        // no width: the margins on both sides take their part
        assertRect(20, 0, 290, 30, measure("marginLeft", 20, "marginRight", 10, "height", 30));
    }

    /**
     * Centring gives x = (320 - 200) / 2 = 60 and y = (200 - 100) / 2 = 50. With only a right
     * margin, x = 320 - 10 - 100 = 210.
     */
    @Test
    public void autoAndMissingMarginsPlaceTheWidget() {
        // auto on both sides centres it
        assertRect(60, 50, 200, 100, measure("marginLeft", "auto", "marginRight", "auto", "width", 200,
                "marginTop", "auto", "marginBottom", "auto", "height", 100));
        // only a right margin: it sits against the right edge
        assertRect(210, 0, 100, 20, measure("marginRight", 10, "width", 100, "height", 20));
    }

    @Test
    public void colourStringsFallBackToTheDefault() {
        // For "255", the value is 0x0000FF, only the blue channel; adding opaque alpha gives
        // 0xFF0000FF.
        assertEquals(Color.RED, ColorUtils.getColorFromObject("#FF0000", Color.BLUE));
        // a decimal number is an RGB value, made opaque
        assertEquals(0xFF0000FF, ColorUtils.getColorFromObject("255", Color.BLUE));
        // A string with non-hex digits, or only whitespace, yields the default colour instead of
        // throwing.
        assertEquals(Color.BLUE, ColorUtils.getColorFromObject("#GG0000", Color.BLUE));
        assertEquals(Color.BLUE, ColorUtils.getColorFromObject(" ", Color.BLUE));
    }
}
