/*
 * Checks that a DetachingRecyclerView drops its adapter and all its child rows once it is removed
 * from its parent. The test first makes real rows exist by attaching the view to an activity's
 * content, giving it a three-row adapter and laying it out. It then keeps the same references and
 * checks them again after the removal.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void leavingTheWindowDropsTheAdapterAndItsRows() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps each plain TextView
                // row.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        root.addView(list, new FrameLayout.LayoutParams(400, 400));
        // Measuring and laying out by hand creates the rows without waiting for a layout pass. The
        // assertion of three children relies on 400 by 400 pixels holding all three text rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        assertSame(adapter, list.getAdapter());
        assertEquals(3, list.getChildCount());

        // Only the removal separates the two sets of assertions, so the test expects detaching
        // from the window alone to clear both the adapter and the children.
        root.removeView(list);

        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
