package com.garlalix.defaultapp;

import android.os.Bundle;

import java.util.Observable;

/**
 * App-wide publish/subscribe channel: every observing PagerWebView gets the published Bundle.
 */
public class GarlalixObservable extends Observable {

    public void publish(Bundle data) {
        setChanged();
        notifyObservers(data);
    }
}
