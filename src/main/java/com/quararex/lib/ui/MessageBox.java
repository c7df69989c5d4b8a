/*
 * Builds and shows an AlertDialog from a stored title, message, button labels and click listeners.
 * The setters fill these fields for buildTipDialog, while showDialog overwrites the title, the
 * message and all three listeners on each call before showing. A button appears only when its
 * listener is non-null. showDialog therefore puts no-op listeners in for confirm and cancel, so
 * those two buttons always show and the neutral one shows only when passed. Toasts use the short
 * duration.
 */
package com.quararex.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class MessageBox {
	protected Context mContext;
	protected String mstrTitle;
	protected String mstrInfo;
	protected DialogInterface.OnClickListener mConfirmListener;
	protected DialogInterface.OnClickListener mCancleListener;
	protected DialogInterface.OnClickListener mNeutralListener;

	/**
	 * Default button labels, replaced through setOkText, setCancelText and setNeutralText.
	 */
	protected String mStringOk = "确定";
	protected String mStringCancel = "取消";
	protected String mStringNeutral = "其余";

	public MessageBox(Context context) {
		mContext = context;
	}

	public void setTitle(String strTitle) {
		mstrTitle = strTitle;
	}

	public void setInfo(String strInfo) {
		mstrInfo = strInfo;
	}

	public void setOkText(String strOK) {
		mStringOk = strOK;
	}

	public void setCancelText(String strCancel) {
		mStringCancel = strCancel;
	}

	public void setNeutralText(String strNeutral) {
		mStringNeutral = strNeutral;
	}

	public void setConfirmListener(DialogInterface.OnClickListener confirmListener) {
		mConfirmListener = confirmListener;
	}

	public void setCancelListener(DialogInterface.OnClickListener cancelListener) {
		mCancleListener = cancelListener;
	}

	public void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
		mNeutralListener = neutralListener;
	}

	/**
	 * Reads the fields as they stand at call time; with no listeners set, the dialog has no
	 * buttons.
	 */
	protected Dialog buildTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mstrTitle);
		builder.setMessage(mstrInfo);

		if (null != mConfirmListener) {
			builder.setPositiveButton(mStringOk, mConfirmListener);
		}

		if (null != mCancleListener) {
			builder.setNegativeButton(mStringCancel, mCancleListener);
		}
		
		if(null != mNeutralListener) {
			builder.setNeutralButton(mStringNeutral, mNeutralListener);
		}

		return builder.create();
	}

	/**
	 * No-op fallbacks that showDialog uses, so that confirm and cancel still appear and clicking
	 * them just closes the dialog.
	 */
	private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	public void showDialog(String strTitle, String strInfo, DialogInterface.OnClickListener dialogConfirmListener,
			DialogInterface.OnClickListener dialogCancelListener,
			DialogInterface.OnClickListener dialogNeutralListener) {
		mstrTitle = strTitle;
		mstrInfo = strInfo;
		mConfirmListener = dialogConfirmListener;
		mCancleListener = dialogCancelListener;
		mNeutralListener = dialogNeutralListener;

		// Example: showDialog(title, info) gets both fallbacks and shows OK and Cancel, but no
		// neutral button, since it passes null for that listener.
		if (mConfirmListener == null) {
			mConfirmListener = confirmListener;
		}

		if (mCancleListener == null) {
			mCancleListener = cancelListener;
		}

		buildTipDialog().show();
	}
	
	public void showDialog(String strTitle, String strInfo, DialogInterface.OnClickListener dialogConfirmListener,
			DialogInterface.OnClickListener dialogCancelListener) {
		// The shorter overloads fill the missing listeners with null and delegate to the
		// five-argument form.
		showDialog(strTitle, strInfo, dialogConfirmListener, dialogCancelListener, null);
	}

	public void showDialog(String strTitle, String strInfo, DialogInterface.OnClickListener dialogConfirmListener) {
		showDialog(strTitle, strInfo, dialogConfirmListener, null, null);
	}

	public void showDialog(String strTitle, String strInfo) {
		showDialog(strTitle, strInfo, null, null, null);
	}

	public void showToast(String strMsg) {
		Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Static form for callers that have no MessageBox instance.
	 */
	public static void showToast(Context context, String strMsg) {
		Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
	}
}
