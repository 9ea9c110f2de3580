/*
 * Measures, in shared static state, how long has passed since storeHideTime marked a hide; ready
 * turns true only once a mark exists and more than the interval has elapsed, until clearHideTime
 * resets the mark.
 */
package com.sylarix.shellview;

import android.util.Log;

public class SvTimer {
  
  private static long hideTime     = 0;
  private static long intervalTime = 45 * 60 * 1000;
  
  public static void storeHideTime() {
    hideTime = System.currentTimeMillis();
    Log.d("Shellview", "hideTime = " + hideTime);
    Log.d("Shellview", "intervalTime = " + intervalTime / 60000 + "min");
  }
  
  public static void setIntervalTime(float min) {
    // Minutes become milliseconds and the cast drops any fraction of a millisecond, so 1.5 gives
    // 90000 ms.
    intervalTime = (long) (min * 60 * 1000);
    Log.d("Shellview", "Setted interval time >> " + String.valueOf(min) + "min");

  }
  
  public static boolean ready() {
    boolean ready = false;
    if (hideTime > 0) {
      long currentTime = System.currentTimeMillis();
      long delta = currentTime - hideTime;
      Log.d("Shellview", "intervalTime = " + intervalTime / 60000 + "min");
      Log.d("Shellview", "delta time  = " + delta / 60000 + "min");
      if (delta > intervalTime)
        ready = true;
    }
    return ready;
  }
  
  public static void clearHideTime() {
    hideTime = 0;
  }
}
