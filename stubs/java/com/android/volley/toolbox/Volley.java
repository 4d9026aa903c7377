/*
 * Stand-in for the one Volley call that the served jar lacks, newRequestQueue(Context, String):
 * a started queue of the served Volley classes, with its disk cache in the folder that the path
 * names (under the app's own storage when the path is relative).
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {
	public static RequestQueue newRequestQueue(Context context, String cachePath) {
		File cacheDir = new File(cachePath);
		if (!cacheDir.isAbsolute()) {
			cacheDir = new File(context.getFilesDir(), cachePath);
		}
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
