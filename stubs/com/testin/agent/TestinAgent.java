// Stand-in for the Testin crash-report agent (not served by any registry): reports nothing.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {
	public static void init(Context context, String appKey) {
	}
}
