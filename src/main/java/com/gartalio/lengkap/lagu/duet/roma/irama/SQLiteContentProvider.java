/*
 * Abstract ContentProvider base that keeps a separate Boolean value for each thread.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
