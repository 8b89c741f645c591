/*
 * Abstract ContentProvider base whose only member is a per-thread Boolean, transactionActive.
 */
package com.taltavia;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
