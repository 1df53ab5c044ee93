/*
 * Builds and shows AlertDialogs. Each show* method and postDialog posts to the main thread through
 * MainThread.runOnMainThread and calls the matching create* method. That method builds the dialog,
 * shows it, prints any exception from show instead of throwing, and returns it. The input dialog
 * stays open until its validator accepts the text, and the two-button and choice dialogs can move
 * initial focus to a button.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class DialogUtils {

	/**
	 * Returns true to accept the trimmed input and close the dialog; false keeps the dialog open
	 * with its text intact.
	 */
	public interface InputValidator {
		boolean validate(String input);
	}

	public static void showInputDialog(final Activity activity, final String title, final String message,
			final String defaultText, final InputValidator validator) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.createInputDialog(activity, title, message, defaultText, validator);
			}
		});
	}

	public static AlertDialog createInputDialog(final Activity activity, String title, String message,
			String defaultText, final InputValidator validator) {
		final EditText et = new EditText(activity);
		et.setText(defaultText);
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setView(et)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		// The soft keyboard opens with the dialog and closes on any dismissal, including cancel
		// and back.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				ViewUtils.showSoftInput2(activity, et);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ViewUtils.hideKeyboard(activity);
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The button exists only after show, so its listener is replaced here. Replacing it stops
		// AlertDialog's automatic dismissal, so a rejected input keeps the dialog open. A null
		// validator accepts everything.
		Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, "  ab " reaches the validator as "ab".
				String text = et.getText().toString().trim();
				if (validator == null || validator.validate(text)) {
					dialog.dismiss();
				}
			}
		});

		return dialog;
	}

	/**
	 * Can be called from any thread, because the dialog is built later on the main thread, so no
	 * AlertDialog is returned to the caller.
	 */
	public static void showDialog(final Context context, final String title, final String message, final DialogInterface.OnClickListener confirmListener) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.createDialog(context, title, message, confirmListener);
			}
		});
	}

	public static AlertDialog createDialog(Context ctx, String title, String message, DialogInterface.OnClickListener confirmListener) {
		AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener).create();
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	public static void postDialog(final Context context, final String title, final String message, final DialogInterface.OnClickListener confirmListener) {
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Passes no cancel listener, so Cancel only closes the dialog.
				DialogUtils.createTwoButtonDialog(context, title, message, null, confirmListener);
			}
		});
	}

	public static AlertDialog createTwoButtonDialog(Context ctx, String title, String message, DialogInterface.OnClickListener cancelListener,
													DialogInterface.OnClickListener confirmListener) {
		final AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Focus starts on Cancel rather than OK.
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * 选择对话框
	 */
	public static void showChoiceDialog(final Context ctx, final String title, final String message,
	                                    final String cancelLabel, final DialogInterface.OnClickListener cancelListener,
	                                    final String okLabel, final DialogInterface.OnClickListener okListener) {

		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is built with no initial focus override.
				DialogUtils.createChoiceDialog(ctx, title, message, cancelLabel, cancelListener, okLabel, okListener, null);
			}
		});
	}

	/**
	 * 选择 对话框
	 *
	 * @param title           标题
	 * @param message         内容
	 * @param cancelLabel     左边button显示的文字
	 * @param cancelListener  左边点击监听
	 * @param okLabel         右边button显示的文字
	 * @param okListener      右边点击监听
	 * @param focusButton     默认选中的按钮
	 */
	public static AlertDialog createChoiceDialog(Context ctx, String title, String message,
			String cancelLabel, DialogInterface.OnClickListener cancelListener,
			String okLabel, DialogInterface.OnClickListener okListener, final Integer focusButton) {
		final AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(cancelLabel, cancelListener)
				.setPositiveButton(okLabel, okListener)
				.create();
		// focusButton is an AlertDialog button constant such as BUTTON_POSITIVE, looked up once
		// the dialog is shown; null leaves the default focus.
		if (focusButton != null) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					dialog.getButton(focusButton).requestFocus();
				}
			});
		}
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

}
