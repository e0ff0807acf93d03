/*
 * Collects the ActivityControllers a test opens and, as a JUnit rule, destroys them after the
 * test. Each screen is inserted at the front of the list, so close tears down the most recently
 * opened screen first.
 */
package com.duowan;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * The screens a test opens, closed after it, the last opened first: they listen on the app-wide
 * event bus until they are gone.
 */
public final class Screens extends ExternalResource {
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    public <A extends Activity> ActivityController<A> open(Class<A> type, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        // Inserting at index 0 keeps the list newest first, the order close relies on.
        opened.add(0, screen);
        return screen;
    }

    public void close() {
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    @Override
    protected void after() {
        close();
    }
}
