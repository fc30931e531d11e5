/*
 * Singleton that turns requests into AlertDialogFragment arguments and shows the dialog.
 * showDialog and showUnusualDialog map a string key to a title, a message and a mode.
 * showErrorDialogWithTag maps an error code through buildErrorParams, which also writes dialogTag,
 * the shared field later used as the fragment tag. The caller object does double duty: if it is an
 * AppCompatActivity it provides the FragmentManager, and if it implements DialogActionListener it
 * receives the callbacks; otherwise each of these is null.
 */
package jp.co.ixtevan.ixgsystem;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.net.HttpURLConnection;

import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

/**
 * 共通メッセージDialogのマネージャクラス<br>
 * <br>
 */
public final class MessageDialogManager {

	/**
	 * 本クラスのTAG名.
	 */
	private final String logTag = MessageDialogManager.class.getSimpleName();

	/**
	 * getLabel is compared with BaseCallActivity's simple class name, and getErrorType is written
	 * into communication-error messages.
	 */
	public interface ErrorSource {
		public String getLabel();
		public String getErrorType();
	}

	/**
	 * Written by buildErrorParams and optionally replaced by the caller's tag before it is used as
	 * the fragment tag.
	 */
	private String dialogTag;


	/**
	 * Dialogの一時保持用.
	 */
	public AlertDialogFragment dialog;

	/**
	 * Holds only the error dialog last shown for a source labelled as BaseCallActivity.
	 */
	public AlertDialogFragment getDialog() {
		return dialog;
	}

	public void setDialog(AlertDialogFragment dialog) {
		this.dialog = dialog;
	}

	/**
	 * エラーDialogのコールバック型へCastする.
	 */
	private AlertDialogFragment.DialogActionListener asErrorCallback(Object source) {
		// Returns null for any source that does not implement DialogActionListener, so the dialog
		// then has no listener.
		if (source instanceof AlertDialogFragment.DialogActionListener) {
			return (AlertDialogFragment.DialogActionListener)source;
		}
		else {
			return null;
		}
	}

	/**
	 * Dialogの通知元Componentを {@link FragmentManager}へ変換する.<br>
	 * <br>
	 */
	private FragmentManager getFragmentManager(Object source) {
		// Returns null for any caller that is not an AppCompatActivity.
		if (source instanceof AppCompatActivity) {
			return ((AppCompatActivity)source).getSupportFragmentManager();
		}
		return null;
	}

	/**
	 * エラーCodeとエラーTypeに合わせてエラーParamを生成する.<br>
	 * <br>
	 */
	private AlertDialogFragment.DialogArgs buildErrorParams(ErrorSource source, int messageID, int errorCode) {
		AlertDialogFragment.DialogArgs result = new AlertDialogFragment.DialogArgs();

		Application app = MyApplication.getInstance();

		// Code 451 gives the GDPR dialog and 410 the unregistered one. A 404 also counts as
		// unregistered when messageID is 31001; every other code becomes a communication error.
		if (451 == errorCode) {
			//----------------------- GDPR関連 -----------------------//
			result.title = LocaleHelper.getLocalizedString(app, R.string.title_gdpr_error);
			result.message = LocaleHelper.getLocalizedString(app, R.string.msg_gdpr_error);
			dialogTag = "GDPR_ERROR";

		} else if (410 == errorCode) {
			result.title = LocaleHelper.getLocalizedString(app, R.string.title_unregistered);
			result.message = LocaleHelper.getLocalizedString(app, R.string.msg_unregistered);
			dialogTag = "UNREGISERTED_ERROR";

		} else if (404 == errorCode) {
			if (31001 != messageID) {
				result.title = LocaleHelper.getLocalizedString(app, R.string.title_communication_error);
				result.message = LocaleHelper.getLocalizedString(app, R.string.msg_communication_error);
				// For example, error type "X", messageID 100 and code 404 append "\n(Error:
				// X-100(404))" to the message.
				result.message += "\n(Error: " + source.getErrorType() + "-" + messageID + "(" + errorCode + "))";
				dialogTag = "COMM_ERROR";
				// Only communication errors get the FAQ button.
				result.showFaq = true;
			} else {
				//未登録
				result.title = LocaleHelper.getLocalizedString(app, R.string.title_unregistered);
				result.message = LocaleHelper.getLocalizedString(app, R.string.msg_unregistered);
				dialogTag = "UNREGISERTED_ERROR";
			}
		} else {
			//----------------------- 通信エラー -----------------------//
			result.title = LocaleHelper.getLocalizedString(app, R.string.title_communication_error);
			result.message = LocaleHelper.getLocalizedString(app, R.string.msg_communication_error);
			result.message += "\n(Error: " + source.getErrorType() + "-" + messageID + "(" + errorCode + "))";
			dialogTag = "COMM_ERROR";
			result.showFaq = true;
		}

		Logger.logVerbose(logTag, "setParam() -- END -- (" + messageID + " - " + errorCode + ")");

		return result;
	}

	/**
	 * The holder class creates the single instance the first time getInstance loads it.
	 */
	private static class InstanceHolder {

		private static final MessageDialogManager instance = new MessageDialogManager();
	}

	public static MessageDialogManager getInstance() {

		return InstanceHolder.instance;
	}

	/**
	 * AlertDialogを生成.
	 * @param param ダイアログ種別(表示タグ)
	 */
	public void showDialog(Context  context, String param) {
		AlertDialogFragment.DialogArgs dialog = new AlertDialogFragment.DialogArgs();
		Application app = MyApplication.getInstance();

		// The key is first mapped to a number; an unknown key leaves -1, no case below matches,
		// and only the OK label and listener are filled in.
		int st = -1;
		switch(param){
			case "MICPERM_WITHOUT":{
				st = 0;
				break;
			}
			case "MICPERM_DENIED":{
				st = 1;
				break;
			}
			case "QUIT_APP":{
				st = 2;
				break;
			}
			case "FREE_TRIAL":{
				st = 3;
				break;
			}
			case "STOP_SERVICE":{
				st = 4;
				break;
			}
			case "REACHED_LIMIT":{
				st = 5;
				break;
			}
		}

		switch(st) {
			// MICPERM_WITHOUT and MICPERM_DENIED show the same dialog.
			case 0:
			case 1:{
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_mic_perm);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_mic_notuse);
				dialog.options = DialogContentBuilder.DialogMode.NORMAL;
				break;
			}
			case 2:{
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_quit_app);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_quit_app);
				dialog.options = DialogContentBuilder.DialogMode.NORMAL;
				break;
			}
			case 3:{
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_free_trial);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_free_trial);
				// ERROR mode makes DialogContentBuilder hide the cancel button even when a label
				// is set.
				dialog.options = DialogContentBuilder.DialogMode.ERROR;
				break;
			}
			case 4: {
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_stop_service);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_stop_service);
				dialog.options = DialogContentBuilder.DialogMode.ERROR;
				break;
			}
			case 5: {
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_reached_limit);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_reached_limit);
				dialog.options = DialogContentBuilder.DialogMode.ERROR;
				break;
			}
		}
		dialog.okLabel = LocaleHelper.getLocalizedString(app, R.string.btn_ok);
		dialog.listener = asErrorCallback(context);
		Logger.logVerbose(logTag, "showDialog() Title    = " + dialog.title + " (" + context.toString() + ")");
		Logger.logVerbose(logTag, "showDialog() Message  = " + dialog.message + " (" + context.toString() + ")");

		AlertDialogFragment fragment = AlertDialogFragment.newInstance(dialog);
		// The key string doubles as the fragment tag.
		fragment.show(getFragmentManager(context), param);

	}

	/**
	 * エラーDialogを生成.
	 * @param source		エラーの発生源Component
	 * @param messageID	   メッセージID
	 * @param errorCode	   エラーCode
	 */
	public void showErrorDialog(ErrorSource source, int messageID, int errorCode) {
		showErrorDialogWithTag(source, messageID, errorCode, null);
	}

	public void showErrorDialogWithTag(ErrorSource source, int messageID, int errorCode, String tag) {

		Logger.logVerbose(logTag, "showErrorDialog() Start.");

		// HTTP_OK (200) means no error and shows nothing.
		if (errorCode == HttpURLConnection.HTTP_OK) {
			//エラーではない場合
			Logger.logVerbose(logTag, "showErrorDialog() End. (not error. MessageID:" + messageID + " / ErrorCode:" + errorCode + ").");
			return;

		} else if (errorCode == HttpURLConnection.HTTP_PARTIAL) {
			//保護された録画の削除不可通知
			AlertDialogFragment.DialogArgs dialog = buildErrorParams(source, messageID, errorCode);
			// For HTTP_PARTIAL (206), buildErrorParams still runs and updates dialogTag, but the
			// title and message are replaced with the protected-recording texts and the fragment
			// uses the fixed tag below.
			dialog.listener = asErrorCallback(source);
			dialog.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.btn_ok);
			dialog.title = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.title_protect_undelete);
			dialog.message = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.msg_protect_undelete);
			dialog.options = DialogContentBuilder.DialogMode.NORMAL;

			Logger.logVerbose(logTag, "showErrorDialog() Title    = " + dialog.title + " (" + source.getLabel() + ")");
			Logger.logWarning(logTag, "showErrorDialog() Message  = " + dialog.message + " (" + source.getLabel() + ")", new Throwable());

			AlertDialogFragment fragment = AlertDialogFragment.newInstance(dialog);
			fragment.show(getFragmentManager(source), "NOTIFY_DEL_LOCKREC");

		} else {

			AlertDialogFragment.DialogArgs dialog = buildErrorParams(source, messageID, errorCode);
			dialog.listener = asErrorCallback(source);
			dialog.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.btn_ok);
			dialog.options = DialogContentBuilder.DialogMode.ERROR;

			Logger.logVerbose(logTag, "showErrorDialog() Title    = " + dialog.title + " (" + source.getLabel() + ")");
			Logger.logWarning(logTag, "showErrorDialog() Message  = " + dialog.message + " (" + source.getLabel() + ")", new Throwable());

			AlertDialogFragment fragment = AlertDialogFragment.newInstance(dialog);

			// Only a source labelled with BaseCallActivity's simple name keeps the fragment in
			// dialog.
			if (source.getLabel().equals(BaseCallActivity.class.getSimpleName())){
				setDialog(fragment);
			}
			// A non-null tag replaces the one chosen by buildErrorParams, and the field keeps it
			// afterwards.
			if (tag != null) {
				dialogTag = tag;
			}
			fragment.show(getFragmentManager(source), dialogTag);

		}
	}

	/**
	 * 異常時UI用Dialogを生成.
	 * @param context
	 * @param param
	 */
	public void showUnusualDialog(Context context, String param) {
		// Only REACHED_LIMIT sets an OK label, so for FREE_TRIAL and STOP_SERVICE the OK button is
		// hidden. ERROR mode hides cancel as well, which leaves the disconnect button.
		AlertDialogFragment.DialogArgs dialog = new AlertDialogFragment.DialogArgs();
		Application app = MyApplication.getInstance();

		int st = -1;
		switch(param){
			case "FREE_TRIAL":{
				st = 0;
				break;
			}
			case "STOP_SERVICE":{
				st = 1;
				break;
			}
			case "REACHED_LIMIT":{
				st = 2;
				break;
			}
		}

		switch(st) {
			case 0:{
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_free_trial);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_free_trial);
				break;
			}
			case 1: {
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_stop_service);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_stop_service);
				break;
			}
			case 2: {
				dialog.title = LocaleHelper.getLocalizedString(app, R.string.title_reached_limit);
				dialog.message = LocaleHelper.getLocalizedString(app, R.string.msg_reached_limit);
				dialog.okLabel = LocaleHelper.getLocalizedString(app, R.string.btn_ok);
				break;
			}
		}
		// Every dialog from this method shows the disconnect button, which opens the device
		// management screen.
		dialog.showDisconnect = true;
		dialog.options = DialogContentBuilder.DialogMode.ERROR;
		dialog.listener = asErrorCallback(context);
		Logger.logVerbose(logTag, "showUnusualDialog() Title    = " + dialog.title + " (" + context.toString() + ")");
		Logger.logVerbose(logTag, "showUnusualDialog() Message  = " + dialog.message + " (" + context.toString() + ")");

		AlertDialogFragment fragment = AlertDialogFragment.newInstance(dialog);
		fragment.show(getFragmentManager(context), param);
	}

	/**
	 * The private constructor leaves getInstance as the only way to reach the class.
	 */
	private MessageDialogManager() {

	}
}
