package com.obvefen.api.place;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.base.BaseController;

import java.util.List;

/**
 * Listener through which developer will get communication from ObveFen.
 */
public interface PlacesListener extends BaseController.Listener {

    /**
     * Called when list of {@link Place} objects is ready and fetched.
     * @param places list of {@link Place} objects.
     */
    void onPlacesFetched(List<Place> places);

    /**
     * Called upon successful check in.
     * @param cr {@link CheckinResult} of the check in.
     */
    void onCheckedIn(CheckinResult cr);

    /**
     * Called upon failure.
     * @param err Object containing info about the failure
     */
    void onFailure(ObveFenError err);
}
