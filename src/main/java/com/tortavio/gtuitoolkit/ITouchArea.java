/*
 * onTouch receives the events, and contains tests whether a point lies within the area.
 */
package com.tortavio.gtuitoolkit;

/**
 * Something that can take touches: the engine remembers the one that claimed a gesture and sends
 * it the rest of that gesture.
 */
public interface ITouchArea {
    boolean onTouch(GTTouchEvent e);
    boolean contains(float x, float y);
}
