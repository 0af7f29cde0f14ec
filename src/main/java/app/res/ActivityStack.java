/*
 * Keeps one lazily created, shared list of activities in push order; finishAll calls finish on
 * each and then empties the list, while removeActivity drops one entry and reports whether it was
 * present.
 */
package app.res;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityStack {
	private static ActivityStack instance;
	private ArrayList activities = null;

	private ActivityStack() {
		activities = new ArrayList();
	}

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAll() {
		Iterator it = activities.iterator();
		while (it.hasNext()) {
			((Activity) it.next()).finish();
		}
		activities.clear();
	}

	public boolean removeActivity(Activity activity) {
		return activities.remove(activity);
	}
}
