/*
 * Process-wide wrapper around the private SharedPreferences file NOTE_PREFERENCE that stores
 * integers by name. getInstance returns null until init has run, and later init calls keep the
 * first instance. Each write is committed synchronously with commit.
 */
package app.note;

import android.content.Context;
import android.content.SharedPreferences;

public class NotePreferences {
    private SharedPreferences prefs;
    private static NotePreferences instance = null;

    public static NotePreferences getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if ( instance == null )
            instance = new NotePreferences(context);
    }

    private NotePreferences(Context context) {
        prefs = context.getSharedPreferences("NOTE_PREFERENCE",Context.MODE_PRIVATE);
    }

    public void clear() {
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    public void remove( String name ) {
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(name);
            editor.commit();
        }
    }

    /**
     * A missing name reads as 0.
     */
    public int getInt( String name ) {
        if( prefs != null ) {
            return prefs.getInt(name,0);
        } else
            return 0;
    }

    public void putInt( String name, int val ) {
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(name,val);
            editor.commit();
        }
    }
}
