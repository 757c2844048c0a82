/*
 * Application subclass that keeps one process-wide MeteoDatabaseHelper, built from the application
 * context.
 */
package com.zenrotro.meteotask.core;

import android.app.Application;
import android.content.Context;
import android.os.Process;

public class MeteoTask extends Application {

  private static MeteoDatabaseHelper component;

  /**
   * A context that is not a MeteoTask kills the whole process instead of returning.
   */
  public static MeteoTask from(Context context) {
    MeteoTask meteoTask = null;
    try {
      meteoTask = (MeteoTask) context;
    } catch (ClassCastException e) {
      Process.killProcess(Process.myPid());
    }
    return meteoTask;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    if (component == null) {
      component = new MeteoDatabaseHelper(getApplicationContext());
    }
  }

  public MeteoDatabaseHelper getComponent() {
    return component;
  }
}
