package com.mm.android.avplaysdk;

/**
 * Given to IPlayView.init; the view keeps it.
 */
public interface IViewListener {
}
