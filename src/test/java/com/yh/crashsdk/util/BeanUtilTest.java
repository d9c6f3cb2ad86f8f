/*
 * Checks that BeanUtil.copyProperties carries a same-named field from one Serializable class to
 * another, unrelated one, and gives back a Target whose uid holds the copied value.
 */
package com.yh.crashsdk.util;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;

import org.junit.Test;

public class BeanUtilTest {

    static class Source implements Serializable {
        private static final long serialVersionUID = 1L;
        String uid = "u1";
    }

    static class Target implements Serializable {
        private static final long serialVersionUID = 2L;
        String uid;
    }

    @Test
    public void copiesFieldsOfSerializableBeans() throws Exception {
        assertEquals("u1", BeanUtil.copyProperties(new Source(), new Target()).uid);
    }
}
