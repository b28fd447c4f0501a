/*
 * Wraps a native routine that turns steps, height and weight into distance, speed and calories.
 * The instance method passes mode 8 and three one-element arrays for the native code to fill, so
 * StepToUserInfo must run before the getters read slot 0. Loading the library is attempted once at
 * class initialization.
 */
package com.zalvazo.smartwristband.alg;

import android.util.Log;

public class SmartWristAlg {
    public static native void StepToUserInfo(int Step, float High, float Weight, int Mode, float[] distance, float[] speed, float[] calorie);
    
    /**
     * One-element arrays act as out-parameters, and each call overwrites the previous results.
     */
    private float[] mDistance = new float[1];
	private float[] mSpeed    = new float[1];
	private float[] mCalorie  = new float[1];

    public SmartWristAlg() {
    }

    // 给出一个step，以及当前的high,weight,计算出 距离，速度，卡路里
    public void StepToUserInfo(int step,float height, float weight) {
    	StepToUserInfo(step, height, weight, 8, mDistance, mSpeed, mCalorie);
    }
    
    public float getDistance() {
		return mDistance[0];
	}
    
    public float getSpeed() {
		return mSpeed[0];
	}
    
    public float getCalorie() {
		return mCalorie[0];
	}
    
    /* load ALG_SmartWrist */
	static
	{
		// A load failure is only logged, so the class still initializes, but later native calls
		// will throw UnsatisfiedLinkError.
		try
		{
			System.loadLibrary("ALG_SmartWrist");
			Log.i("ALG_SmartWrist", "loadLibrary ALG_SmartWrist.so success");
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			Log.i("ALG_SmartWrist", "loadLibrary ALG_SmartWrist.so failed");
			e.printStackTrace();
		}
	}
	
}
