package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
    }

    @Test
    public void formatsHoursFromAnHourOn() {
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("2:03:04", TimeFormatter.format(7_384_000));
    }
}
