package com.obvefen.core.place.data;

import com.obvefen.net.s2s.ParamsProvider;

public class CheckInRequest implements ParamsProvider {

    protected CheckinEvent check_in;

    /**
     * object constructor
     */
    public CheckInRequest(final CorePlace place) {
        // This is null when the place had no "check_in" map.
        this.check_in = place.getCheckIn();
    }

    /**
     * @return always null, no query params for this request
     */
    @Override
    public String toParams() {
        return null;
    }
}
