/*
 * Checks that DataSelfieAdapter inflates a row 48 dp tall and reuses a recycled row instead of
 * inflating a new one.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.mivilia.hgr.domain.DataSelfie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DataSelfieAdapterTest {

    @Test
    public void inflatesARowAndReusesIt() {
        Context context = RuntimeEnvironment.getApplication();
        DataSelfieAdapter adapter = new DataSelfieAdapter(context,
                new ArrayList<>(Arrays.asList(new DataSelfie(), new DataSelfie())));
        ListView list = new ListView(context);
        View row = adapter.getView(0, null, list);
        // 48 dp in pixels: density 1.5 gives 72 and density 2.0 gives 96.
        assertEquals(Math.round(48 * context.getResources().getDisplayMetrics().density),
                row.getLayoutParams().height);
        // When the first row is passed as convertView for position 1, the adapter must return that
        // same object.
        assertSame(row, adapter.getView(1, row, list));
    }
}
