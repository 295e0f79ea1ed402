package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSecondsThenHoursFromAnHourOn() {
        // 65,000 ms gives 1:05; at 3,600,000 ms, one hour, an hours field leads.
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
    }
}
