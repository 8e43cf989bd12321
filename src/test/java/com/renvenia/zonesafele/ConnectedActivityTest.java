package com.renvenia.zonesafele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {

    private ControllerSession mSession;

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void connectLeShowsControllerAndWakeupCards() throws Exception {
        mSession = ControllerSession.le();
        ConnectedActivity activity = mSession.connect();
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.device_recycler_view);
        assertEquals(3, cards.getAdapter().getItemCount());
    }
}
