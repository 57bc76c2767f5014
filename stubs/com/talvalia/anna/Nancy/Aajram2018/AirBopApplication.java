// Stand-in for AirBop's push-messaging Application: there is no push server here, so it registers nothing.
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.Application;

public class AirBopApplication extends Application {
}
