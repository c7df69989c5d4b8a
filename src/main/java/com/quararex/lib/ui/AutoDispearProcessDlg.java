/*
 * Holds one shared, indeterminate progress dialog that closes itself ten seconds after show, or
 * earlier on dismiss.
 */
package com.quararex.lib.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class AutoDispearProcessDlg {
	private ProgressDialog progressDialog = null;
	
	private static AutoDispearProcessDlg dlg = new AutoDispearProcessDlg();
	private Handler timerHandler = new Handler();

	public static AutoDispearProcessDlg getInstance() {
		return dlg;
	}

	private AutoDispearProcessDlg() {
	}

	public ProgressDialog getProcessDlg() {
		return progressDialog;
	}

	public void show(Context cxt, CharSequence strTitle, CharSequence strMessage) {
		// Closing the previous dialog first also cancels its timer, so each shown dialog gets its
		// own full ten seconds.
		dismiss();

		progressDialog = ProgressDialog.show(cxt, strTitle, strMessage, true);

		// 10 秒后自动关闭
		timerHandler.postDelayed(runTask, 10000);
	}

	public void dismiss() {
		// Removing the pending task keeps an old timer from closing a dialog that was shown later.
		timerHandler.removeCallbacks(runTask);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private Runnable runTask = new Runnable() {
		public void run() {
			dismiss();
		}
	};
}
