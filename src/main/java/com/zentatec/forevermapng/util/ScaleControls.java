package com.zentatec.forevermapng.util;

import android.content.Context;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.custom.view.ScaleView;

/**
 * The scale information is displayed in a scale bar (the small bar on the bottom
 * left side of the map). The bar updates dynamically according to the map zoom level.
 */
public class ScaleControls {
    /**
     * Context
     */
    private Context context;
    /**
     * Distance value, represented as a String
     */
    private String distance;
    /**
     * The application object
     */
    ForeverMapApplication mapApp;
    /**
     * Size of the scale bar in pixels for the chosen scale step
     */
    private double scaleSize;
    /**
     * Size of 150dp in pixels
     */
    private int dipScale;
    /**
     * Reference scale values to be displayed, depending on the distance unit
     */
    private static int[] scaleStepsM = { 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000 };
    private static int[] scaleStepsYd = { 5, 10, 25, 50, 100, 250, 500, 880, 1760, 4400, 8800, 17600, 44000, 88000 };
    private static int[] scaleStepsFt = { 5, 10, 25, 50, 100, 250, 500, 2640, 5280, 10560, 26400, 52800, 132000, 264000 };

    /**
     * Constructor
     * 
     * @param context the application context
     */
    public ScaleControls(final Context context) {
        this.context = context;
        calculateScaleSizeandVal();
    }

    /**
     * Calculates the scale step to display and the size of the scale bar for it
     */
    private void calculateScaleSizeandVal() {
        // The context must be the ForeverMapApplication instance; any other context fails this
        // cast.
        mapApp = (ForeverMapApplication) context;
        // get the application preferences
        final ApplicationPreferences preferences = mapApp.getApplicationPreferences();
        // convert 150dp to pixels
        dipScale = (int) (ScaleView.pixScale * context.getResources().getDisplayMetrics().density + 0.5);
        // compute the distance in meters that corresponds to 150dp on the screen
        double mDistance = getMPScale();

        int divBy;
        int[] scaleSteps;
        String smallUnit;
        String largeUnit;
        // adjust the values(including the multiplication factor for yards and
        // feet)according to the selected units
        if (preferences.getStringPreference("distanceUnit").equals(
                BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[0])) {
            scaleSteps = scaleStepsM;
            smallUnit = BaseActivity.currentActivity.getResources().getString(R.string.meters_label);
            largeUnit = BaseActivity.currentActivity.getResources().getString(R.string.km_label);
            divBy = 1000;
        } else if (preferences.getStringPreference("distanceUnit").equals(
                BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[1])) {
            scaleSteps = scaleStepsFt;
            smallUnit = BaseActivity.currentActivity.getResources().getString(R.string.feet_label);
            largeUnit = BaseActivity.currentActivity.getResources().getString(R.string.mi_label);
            divBy = 5280;
            mDistance *= ComputingDistance.METERSTOFEET;
        } else {
            scaleSteps = scaleStepsYd;
            smallUnit = BaseActivity.currentActivity.getResources().getString(R.string.yards_label);
            largeUnit = BaseActivity.currentActivity.getResources().getString(R.string.mi_label);
            divBy = 1760;
            // Converts meters to yards, at about 1.0936 yards per meter.
            mDistance *= 1.0936133;
        }

        // find the greatest step that is less than the calculated distance
        int max = 0;
        // The loop stops before index 0, so the smallest step is the fallback when no step lies
        // below the distance. This includes the case where getMPScale returned 0; the bar size
        // is then 0.
        for (int i = scaleSteps.length - 1; i > 0; i--) {
            if (scaleSteps[i] < mDistance) {
                max = i;
                break;
            }
        }
        // compute the distance text, depending on the chosen step
        if (scaleSteps[max] > 500) {
            distance = ((float) scaleSteps[max] / divBy) + " " + largeUnit;
        } else {
            distance = scaleSteps[max] + " " + smallUnit;
        }
        // compute the scale bar size in pixels for the chosen step
        scaleSize = mDistance > 0 ? (dipScale * scaleSteps[max]) / mDistance : 0;
    }

    /**
     * Returns the distance in meters that corresponds to 150dp on the screen, based
     * on the current zoom level
     * 
     * @return the distance in meters, or 0 if the points could not be converted
     */
    private double getMPScale() {
        // corresponding geographical coordinates for two points that are 150dp
        // distanced on the screen
        double[] point_A = mapApp.getMapView().ScreenToGPS(300, 300);
        // Both points lie on the same screen row, 150dp apart horizontally.
        double[] point_B = mapApp.getMapView().ScreenToGPS(300 + dipScale, 300);
        if (null == point_A || null == point_B) {
            return 0;
        }
        // get the distance in meters, corresponding to 150dp
        return ComputingDistance.distanceBetween(point_A[0], point_A[1], point_B[0], point_B[1]);
    }

    /**
     * Returns the size of the scale bar, expressed as a distance that was determined
     * after the function was called
     * 
     * @return the distance text
     */
    public String getDistanceText() {
        return distance;
    }

    /**
     * Recalculates and returns the size of the scale bar in pixels
     * 
     * @return the scale bar size
     */
    public double getScaleSize() {
        // Recomputed on every call so the bar follows the current zoom; getDistanceText returns
        // the text from the most recent calculation.
        calculateScaleSizeandVal();
        return scaleSize;
    }
}
