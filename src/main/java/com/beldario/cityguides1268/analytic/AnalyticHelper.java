/*
 * Returns one constant key string on every call; keeps no state.
 */
package com.beldario.cityguides1268.analytic;

public class AnalyticHelper {
    public String getFlurryId () {
        return "YOUR_FLURRY_API_KEY";
    }
}
