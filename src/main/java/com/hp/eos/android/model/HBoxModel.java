package com.hp.eos.android.model;

/**
 * An "hbox": a view whose children sit left to right.
 */
public class HBoxModel extends ViewModel {
}
