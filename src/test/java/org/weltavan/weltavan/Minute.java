package org.weltavan.weltavan;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Sets the default time zone so that Calendar.getInstance() reads the given minute of the hour. */
final class Minute {
    static void set(int minute) throws InterruptedException {
        long now = System.currentTimeMillis();
        if (now % 60000 > 59000) { // let the real minute turn first, so that it stays while a test ticks
            Thread.sleep(60000 - now % 60000);
            now = System.currentTimeMillis();
        }
        int utcMinute = (int) (now / 60000 % 60);
        TimeZone.setDefault(new SimpleTimeZone((minute - utcMinute) * 60000, "test"));
    }
}
