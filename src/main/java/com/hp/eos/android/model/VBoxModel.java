package com.hp.eos.android.model;

/**
 * A "vbox": a view whose children sit top to bottom.
 */
public class VBoxModel extends ViewModel {
}
