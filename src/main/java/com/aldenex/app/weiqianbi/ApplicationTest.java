/*
 * Minimal instrumentation test case that only sets up an Application under test.
 */
package com.aldenex.app.weiqianbi;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
