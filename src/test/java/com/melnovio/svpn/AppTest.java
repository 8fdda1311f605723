/*
 * Base for app tests. It gives one AppRunner per test and starts the local backend server before
 * the class. After each test every activity and service is closed, and after the class the
 * bind-real-services property is cleared.
 */
package com.melnovio.svpn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test that runs the app from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final AppRunner runner = new AppRunner();

    @BeforeClass
    public static void backend() {
        AppRunner.server();
    }

    @AfterClass
    public static void release() {
        AppRunner.release();
    }

    @After
    public void close() {
        runner.close();
    }
}
