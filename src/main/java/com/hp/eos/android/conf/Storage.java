package com.hp.eos.android.conf;

/**
 * Where the apps and their data are kept: the app's own files, the external files, or the
 * external ones when they are there (AUTO).
 */
public enum Storage {
    AUTO, INTERNAL, EXTERNAL
}
