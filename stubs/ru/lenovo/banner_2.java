// Stand-in for an outside banner that AndroidNativeBridge shows on create. That banner is not
// rebuilt: this shows nothing.
package ru.lenovo;

import android.app.Activity;

public class banner_2
{
	public static void lenovo(Activity activity)
	{
	}
}
