/*
 * Builds Place objects from a parsed answer map. make returns null for a null map; otherwise each
 * element of the "places" list goes through CorePlace.make, in list order.
 */
package com.obvefen.core.place.results;

import com.obvefen.api.place.data.Place;
import com.obvefen.core.place.data.CorePlace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The places answer: {"places": [..]}, each element parsed by CorePlace.make.
 */
public class PlaceResult {
    private final List<Place> places = new ArrayList<>();

    public PlaceResult(Map map) {
        // remove also takes the list out of the caller's map.
        for (Map place : (List<Map>) map.remove("places")) {
            places.add(CorePlace.make(place));
        }
    }

    public static PlaceResult make(Map map) {
        return map == null ? null : new PlaceResult(map);
    }

    public List<Place> getPlaces() {
        return places;
    }
}
