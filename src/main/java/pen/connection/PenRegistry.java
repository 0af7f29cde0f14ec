/*
 * Singleton registry that maps a pen's bttag to its Transport and answers pen and state queries
 * for that tag. An unknown tag yields a null pen and state 1, so callers can query any tag without
 * checking registration first.
 */
package pen.connection;

import android.content.Context;

import callback.DataCallback;
import callback.ErrorCallback;
import sync.SyncLock;

import java.util.HashMap;

/**
 * 接続ペンをレジストリで管理する
 */
public class PenRegistry
{
    private DataCallback pen;
    private ErrorCallback listener;
    private Context context;
    /**
     * Raw map from bttag string to Transport; the getters cast each value on read, so any other
     * stored type would throw ClassCastException.
     */
    private HashMap transports;

    private static PenRegistry instance;
    private static SyncLock lock;

    public static synchronized PenRegistry getInstance()
    {
        if (null == instance) instance = new PenRegistry();
        if (lock == null) lock = new SyncLock();
        return instance;
    }

    /**
     * コンストラクタ
     */
    private PenRegistry()
    {
        this.pen = null;
        this.listener = null;
        this.context = null;
        this.transports = new HashMap();

    }

    public DataCallback getPen(String bttag)
    {
        Transport t = (Transport)this.transports.get(bttag);
        if (t != null) return t.getPen();
        return null;
    }

    public int getState(String bttag)
    {
        Transport t = (Transport)this.transports.get(bttag);
        if (t != null) return t.getState();
        // 登録されていない場合の既定の状態
        return 1;
    }
}
