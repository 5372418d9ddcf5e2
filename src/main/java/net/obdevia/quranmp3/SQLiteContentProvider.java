/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, so each calling thread sees its own
 * value.
 */
package net.obdevia.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
