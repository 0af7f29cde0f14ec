package app.res;

/**
 * 单个资源ID常量
 */
public abstract class ResourceIdsSingle {
	/**
	 * Must match the generated resource table. The field is not final, so it is read at run time.
	 */
	public static int resIda = 0x7f070003;
}
