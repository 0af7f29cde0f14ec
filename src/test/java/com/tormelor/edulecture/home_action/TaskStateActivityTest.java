/*
 * Checks how TaskStateActivity answers being started: a status query intent makes it finish with
 * RESULT_OK and a STATUS extra equal to Delays.taskStatus, while an intent with no action makes it
 * finish with RESULT_CANCELED.
 */
package com.tormelor.edulecture.home_action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.util.Delays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TaskStateActivityTest {

    @Test
    public void answersStatusQueryWithBusyCode() {
        Intent query = new Intent("ACTION_CHECK_TASK_STATUS");
        TaskStateActivity activity = Robolectric.buildActivity(TaskStateActivity.class, query).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The -1 default is what getIntExtra returns when the result has no STATUS extra.
        assertEquals(Delays.taskStatus, shadow.getResultIntent().getIntExtra("STATUS", -1));
    }

    /** The activity is exported, so another app may start it with no action: it only closes. */
    @Test
    public void closesWithoutAnswerWhenNoAction() {
        TaskStateActivity activity = Robolectric.buildActivity(TaskStateActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is an activity's result code when it finishes without setting one.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }
}
