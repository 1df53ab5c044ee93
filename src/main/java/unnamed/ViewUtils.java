package unnamed;

import android.view.View;

/**
 * Shows or hides a view; a null view is ignored.
 */
public final class ViewUtils {

	public static void show(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/** Hidden views take no layout space (GONE). */
	public static void hide(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
}
