// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model), written for this project:
// a marker that GoogleMap.addMarker put on the map (the project's code only keeps it).
package com.google.android.gms.maps.model;

public final class Marker {
}
