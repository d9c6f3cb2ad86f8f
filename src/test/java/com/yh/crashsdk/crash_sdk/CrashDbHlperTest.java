/*
 * Tests that failed-info rows are capped at 200. It inserts 201 rows and expects queryFailInfo to
 * return the newest 200, oldest first, with the very first insert gone.
 */
package com.yh.crashsdk.crash_sdk;

import static org.junit.Assert.assertEquals;

import com.yh.crashsdk.bean.FailedInfoBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashDbHlperTest {

    @Test
    public void failedInfoKeepsAtMost200RowsDroppingTheOldest() {
        CrashDbHlper db = CrashDbHlper.getInstance(RuntimeEnvironment.getApplication());
        // Opened before any insert.
        db.openWriteLink();
        // i runs from 0 to 200 inclusive, which makes 201 inserts, so "report 0" is the one
        // expected to be dropped.
        for (int i = 0; i <= 200; i++) {
            db.insertFailedInfo(1, "report " + i);
        }
        List<FailedInfoBean> rows = db.queryFailInfo();
        assertEquals(200, rows.size());
        assertEquals("report 1", rows.get(0).getFailedInfo());
        assertEquals("report 200", rows.get(199).getFailedInfo());
    }
}
