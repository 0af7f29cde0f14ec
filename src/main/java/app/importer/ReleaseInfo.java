/*
 * Holds a release entry's title, link and date text, and parses the date text on demand with the
 * pattern yyyy-MM-dd, returning null when it can't be parsed.
 */
package app.importer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReleaseInfo {
	
private String title;
private String dateText;
private String link;
private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	
	public ReleaseInfo(String t, String dt, String l) {
		this.title = t;
		this.dateText = dt;
		this.link = l;
	}
	
	public String getLink() {
		return link;
	}
	
	public Date parseDate()
	{	
		try {
			return formatter.parse(dateText);
		} catch (ParseException e) {
			return null;
		}
	}

	public String getDateText() {
		return dateText;
	}

	public String getTitle() {
		return title;
	}
}
