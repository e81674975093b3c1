// Stand-in for Google Play services maps' Marker: the real maps client only talks to the Play
// services app and its map renderer on a device. A marker kept in GoogleMap's memory. The
// constructor is this stand-in's own (GoogleMap builds markers with it): onRemove takes the marker
// off the map, onShowInfoWindow asks the map's info-window adapter and says whether a window shows.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Marker {
    private final Consumer<Marker> onRemove;
    private final Predicate<Marker> onShowInfoWindow;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final float zIndex;
    private boolean visible;
    private Object tag;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(MarkerOptions options, Consumer<Marker> onRemove, Predicate<Marker> onShowInfoWindow) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be specified.");
        }
        this.onRemove = onRemove;
        this.onShowInfoWindow = onShowInfoWindow;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        if (!removed && visible && onShowInfoWindow.test(this)) {
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            onRemove.accept(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", tag=" + tag + ", visible=" + visible + "}";
    }
}
