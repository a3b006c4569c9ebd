/*
 * Holds one path, computed once when the class is first loaded rather than on each use.
 */
package com.dravilix.photokeyboard;

import android.os.Environment;

public class Constant {

	/**
	 * Folder on external storage that holds the keyboard background; callers append the file
	 * name.
	 */
	public static final String TEMP = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/PhotoKeyboard/";
}
