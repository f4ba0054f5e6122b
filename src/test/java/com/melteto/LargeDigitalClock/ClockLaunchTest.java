package com.melteto.LargeDigitalClock;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockLaunchTest {
    @Before
    public void setUp() {
        Host.battery(45, 0);
    }

    @Test
    public void showsClock() {
        ClockLaunch clock = Host.launch().get();
        assertEquals("45%", ((android.widget.TextView) clock.findViewById(R.id.batteryButton)).getText().toString());
        assertTrue(clock.hrMinView.isVisible());
    }
}
