package com.hp.eos.android.database;

/**
 * A data access object over one SQLite database file.
 */
public interface Dao {
}
