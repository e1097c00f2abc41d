package com.dramenix.noeabosses;

/** Camera-distance LOD and size policy shared by space rendering. */
public final class CelestialDetailPolicy {
    private CelestialDetailPolicy(){}

    public static double pixels(double radius,double distance,double height,double fovDegrees){
        double affected=Math.max(0,radius);
        return affected*height/(Math.max(1,distance)*Math.tan(Math.toRadians(Math.max(20,Math.min(120,fovDegrees)))*.5));
    }

    /** Picks the circle segment count from the projected size in pixels; 0 below 3 pixels. */
    public static int segments(double pixels){
        return pixels<3?0:pixels<12?8:pixels<36?14:pixels<90?22:36;
    }

    /** Blends toward a point as the projected size falls from 3 to 1.5 pixels. */
    public static float pointMix(double pixels){
        return (float)Math.max(0,Math.min(1,(3-pixels)/1.5));
    }

    /**
     * Blends from full size to a roughly 1.5-pixel floor between the configured
     * full-size and point distances.
     */
    public static double distanceScale(double distance,double pixels){
        return distanceScale(distance,pixels,
                com.dramenix.noeabosses.V1Config.value(com.dramenix.noeabosses.V1Config.PLANET_FULL_SIZE_DISTANCE),
                com.dramenix.noeabosses.V1Config.value(com.dramenix.noeabosses.V1Config.PLANET_POINT_DISTANCE));
    }

    public static double distanceScale(double distance,double pixels,double full,double point){
        double planetMix=smooth((distance-full)/Math.max(1,point-full));
        return (1-planetMix)+planetMix*Math.min(1,1.5/Math.max(.01,pixels));
    }

    /**
     * Stars keep their size near the nearest star's distance and blend to a
     * roughly 2.4-pixel floor once they lie 250 to 900 blocks beyond it.
     */
    public static double starScale(double distance,double nearestDistance,double pixels){
        double cameraMix=smooth((distance-nearestDistance-250)/650);
        return (1-cameraMix)+cameraMix*Math.min(1,2.4/Math.max(.01,pixels));
    }

    private static double smooth(double value){
        value=Math.max(0,Math.min(1,value));
        return value*value*(3-2*value);
    }
}
