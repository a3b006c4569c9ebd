/*
 * Stand-in for the Dexati ad client's end-of-session ad screen: an empty activity.
 */
package com.dexati.adclient;

import android.app.Activity;

public class EndWall extends Activity {
}
