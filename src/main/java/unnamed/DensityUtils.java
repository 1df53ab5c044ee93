/*
 * Converts dp to pixels, either from the system display metrics or from a density cached from the
 * first context used, and reports the screen density in tenths of the baseline.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DensityUtils {

	private static float zeroDensity = 0f;
	private static float cachedDensity = -1.0f;

	public static int dpToPx(float dpValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results: 3 dp at density 1.5 gives 4.5 +
		// 0.5, so 5 px.
		return (int) (dpValue * scale + 0.5f);
	}


	public static int getDensityFactor(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(dm);

		// For example, 480 dpi against the 160 baseline gives 30.
		return Math.round(10f * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public static int dpToPx(Context context, int dp) {
		if(context == null){
			context = AppHelper.getAppContext();
		}
		if (cachedDensity < 0) {
			cachedDensity = context.getResources().getDisplayMetrics().density;
		}
		return Math.round(cachedDensity * dp);
	}

}
