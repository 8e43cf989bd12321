package com.renvenia.zonesafele;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ZoneSafeEventTest {

    private static ZoneSafeEvent event(int id, int data) {
        return new ZoneSafeEvent(id, data, new Date(), 0.0, 0.0, RuntimeEnvironment.getApplication().getResources());
    }

    private static String text(int id, int data) {
        return event(id, data).getEventDataMessage();
    }

    @Test
    public void eventTextForEachKindOfData() {
        // tag events: the data is the tag number
        assertEquals("Tag Num: 1201", text(ZoneSafeEvent.DRIVER_PRESENT, 1201));
        assertEquals("Tag Num: 1203", text(ZoneSafeEvent.LOW_BATTERY, 1203));
        // bit messages: bit x appends entry x of the event's array, bits past the array are ignored
        assertEquals(" Power-on reset Watchdog reset", text(ZoneSafeEvent.POWER_ON, 0x05));
        assertEquals(" On Alarm", text(ZoneSafeEvent.RELAY1, 0x21));
        assertEquals(" Person zone", text(ZoneSafeEvent.SYSTEM, 0x02));
        assertEquals(" Manual", text(ZoneSafeEvent.INPUT2, 0x40));
        assertEquals(" Driver tag", text(ZoneSafeEvent.ALARM_CANCEL, 0x08));
        assertEquals(" Clock fault Self test failed", text(ZoneSafeEvent.FAULT, 0x188));
        assertEquals(" Button pressed", text(ZoneSafeEvent.TAG_ALARM, 0x01));
        // wakeup error: the wakeup number in hex, then the messages of the bits above the low byte
        assertEquals("c Checksum error Antenna fault", text(ZoneSafeEvent.WAKEUP_ERROR, 0x0A0C));
        assertEquals('2', event(ZoneSafeEvent.WAKEUP_ERROR, 0x0102).getEventWakeup());
        // long range: serial, then distance
        assertEquals("4711 25", text(ZoneSafeEvent.LR_EVENT, (4711 << 8) | 25));
        assertEquals("Long range event", event(ZoneSafeEvent.LR_EVENT, 0).getDescription());
        // no data text for the others
        assertEquals("", text(ZoneSafeEvent.AMBER, 0x07));
    }
}
