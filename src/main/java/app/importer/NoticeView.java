package app.importer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormelor.edulecture.view.DateHeaderView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.image.DeviceStorage;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

/**
 * The drawer's notice list: every Notice of Notices.xml, in the file's order, one
 * DateHeaderView row each. A tapped row shows its text. Opening the list marks the notices as read
 * (HOME_SETTING NEW_NOTICE false).
 */
public class NoticeView extends FrameLayout {

	private final int barHeight = 80;

	private OnCancelListener cancelListener;
	private DateHeaderView[] rows;
	private List<ReleaseInfo> notices;

	public NoticeView(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.WHITE);
		// Touches stop here instead of reaching the drawer below.
		setClickable(true);

		TextView title = new TextView(context);
		title.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.scaleWidthPx(barHeight)));
		title.setPadding(ScreenUtils.scaleWidthPx(20), 0, 0, 0);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleWidthPx(37));
		title.setTextColor(Color.rgb(75, 75, 75));
		title.setBackgroundColor(Color.argb(20, 0, 0, 0));
		title.setText(ResourceIdsSecondary.noticeLabel);
		addView(title);

		Button close = new Button(context);
		close.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtils.scaleWidthPx(barHeight), Gravity.RIGHT));
		close.setText(android.R.string.cancel);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onCancel();
				}
			}
		});
		addView(close);

		ScrollView scroll = new ScrollView(context);
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollParams.setMargins(0, ScreenUtils.scaleWidthPx(barHeight), 0, 0);
		scroll.setLayoutParams(scrollParams);
		addView(scroll);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);

		notices = parseNotices(DeviceStorage.noticesFile);
		rows = new DateHeaderView[notices.size()];
		for (int i = 0; i < rows.length; i++) {
			final int index = i;
			rows[i] = new DateHeaderView(context);
			rows[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expand(index);
				}
			});
			list.addView(rows[i]);
		}
		expand(0);

		SharedPreferences.Editor editor = context.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE).edit();
		editor.putBoolean("NEW_NOTICE", false);
		editor.commit();
	}

	/** Shows the text of one row and folds the others. */
	private void expand(int index) {
		for (int i = 0; i < rows.length; i++) {
			rows[i].bind(notices.get(i), i == index);
		}
	}

	/**
	 * Reads every {@code <Notice title date>text</Notice>} under the root {@code <Notices>}. Tabs
	 * are dropped, a literal backslash-n becomes a newline and the text is trimmed. A notice
	 * without a yyyy-MM-dd date is left out, because its row could not be dated. A missing or
	 * broken file gives the notices read so far.
	 */
	public static List<ReleaseInfo> parseNotices(File file) {
		List<ReleaseInfo> list = new ArrayList<ReleaseInfo>();
		if (file == null || !file.exists()) {
			return list;
		}
		try (InputStream stream = new FileInputStream(file)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "Notices");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG || !"Notice".equals(parser.getName())) {
					continue;
				}
				String title = parser.getAttributeValue(null, "title");
				String date = parser.getAttributeValue(null, "date");
				String text = parser.nextText().replace("\t", "").replace("\\n", "\n").trim();
				ReleaseInfo info = new ReleaseInfo(title == null ? "" : title, date, text);
				if (date != null && info.parseDate() != null) {
					list.add(info);
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return list;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		cancelListener = listener;
	}

	public interface OnCancelListener {
		void onCancel();
	}
}
