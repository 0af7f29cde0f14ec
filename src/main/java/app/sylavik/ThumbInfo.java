/*
 * Plain data for one thumbnail: key and path, a stored selection flag, and whether the image is
 * decoded from a file or taken from the bitmap cache.
 */
package app.sylavik;

public class ThumbInfo
{
	public String key    = "";
	public String path   = "";
	public boolean fromFile;
	public boolean selected;

	public ThumbInfo(String key, String path, boolean selected, boolean type)
	{
		this.key      = key;
		this.path     = path;
		this.selected = selected;
		this.fromFile = type;
	}

	public ThumbInfo(ThumbInfo src)
	{
		key      = src.key;
		path     = src.path;
		selected = src.selected;
		fromFile = src.fromFile;
	}
}
