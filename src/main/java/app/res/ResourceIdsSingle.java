package app.res;

import com.tormelor.edulecture.R;

/**
 * 单个资源ID常量
 */
public abstract class ResourceIdsSingle {
	/**
	 * Must match the generated resource table. The field is not final, so it is read at run time.
	 */
	public static int resIda = 0x7f070003;

	/** ArrayAdapter rows: one TextView layout serves every list. */
	public static int deviceListItem = R.layout.list_item;
	public static int listItem = R.layout.list_item;
	public static int simpleListItem = R.layout.list_item;
}
