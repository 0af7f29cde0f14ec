package com.tormelor.edulecture.home_action;

import app.util.Delays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Answers a status query by returning the task status to the caller, then closes at once.
 */
public class TaskStateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // For any other action no result is set, so the caller gets RESULT_CANCELED.
        if ("ACTION_CHECK_TASK_STATUS".equals(intent.getAction())) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("STATUS", Delays.taskStatus);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }
}
