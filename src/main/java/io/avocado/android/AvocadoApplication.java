package io.avocado.android;

import android.app.Application;

public class AvocadoApplication extends Application {
}
