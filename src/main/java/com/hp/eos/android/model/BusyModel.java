package com.hp.eos.android.model;

/**
 * A "busy": a spinning progress indicator.
 */
public class BusyModel extends UIModel {
}
