/*
 * Shows a menu resource as a list dialog and reports the chosen item, together with a
 * caller-supplied tag, to a listener. The menu is inflated into a throwaway PopupMenu's Menu, and
 * MenuAdapter lists its visible items. Listener, tag and title can all be set after construction
 * and before show().
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public final class MenuDialog {

	public interface ItemClickListener {
		void onItemClick(MenuItem item, Object tag);
	}

	private static Menu inflateMenu(Context context, int menuResId) {
		// A PopupMenu anchored to a new, unattached View is used only to obtain an empty Menu
		// instance to inflate into.
		Menu menu = new android.widget.PopupMenu(context, new android.view.View(context)).getMenu();
		new MenuInflater(context).inflate(menuResId, menu);
		return menu;
	}

	public MenuDialog(Context context, int menuResId) {
		this(context, inflateMenu(context, menuResId));
	}

	private MenuDialog(Context context, Menu menu) {
		this.menu = menu;

		final MenuAdapter adapter = new MenuAdapter(context, menu);
		alertDialog = new AlertDialog.Builder(context)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// The listener and tag are read when the click happens, so later setter calls
					// still take effect. Without a listener, clicks are ignored.
					if (null != listener) {
						// which is a visible-item position, so it is mapped back through the
						// adapter rather than taken as a menu index.
						listener.onItemClick(adapter.getVisibleItem(which), tag);
					}
				}
			})
			.setInverseBackgroundForced(true)
			.create();
	}

	private final AlertDialog alertDialog;

	private final Menu menu;

	private ItemClickListener listener;

	private Object tag;

	public final void setTag(Object tag) {
		this.tag = tag;
	}

	public final Menu getMenu() {
		return menu;
	}

	public final void setItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public final void setTitle(CharSequence title) {
		alertDialog.setTitle(title);
	}

	public final void show() {
		alertDialog.show();
	}
}
