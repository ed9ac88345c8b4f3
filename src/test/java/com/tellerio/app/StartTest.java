/*
 * Runs a two-call script through Start.play on the secure store channel and checks the replies:
 * set answers true, and the get that follows returns the stored value.
 */
package com.tellerio.app;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startStoresThenReadsASecret() throws Exception {
        List<Object> replies = Start.play("com.tellerio.app/secure_store set {\"key\":\"a\",\"value\":\"1\"};"
                + "com.tellerio.app/secure_store get {\"key\":\"a\"}", "", false);
        assertEquals(List.of(true, "1"), replies);
    }
}
