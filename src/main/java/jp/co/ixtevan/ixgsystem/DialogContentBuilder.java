/*
 * Builds the content view of the shared dialog from a DialogArgs value and handles its buttons and
 * list choices. createView sets mode, prefKey and selectedIndex, wires the FAQ, OK, cancel and
 * disconnect buttons, and for list modes fills a radio list through populateList and
 * ChoiceAdapter. A row tap or radio tap goes to onItemSelected, which saves the choice to AppPrefs
 * at once, or in RINGTONE mode plays a preview through the MediaPlayer held in player. Cancel, OK
 * and the delayed auto-close end in onDismissed or onOkClicked, which report to the static
 * ActionListener. That listener, and the DismissListener for auto-closing modes, must be set
 * before the user acts.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prefs.AppPrefs;
import jp.co.ixtevan.util.SoundResources;

import java.util.ArrayList;

/**
 * 共通Dialog(DialogFragment)の画面Viewを生成するBuilderクラス<br>
 * 
 * Builderから生成されるViewは、 {@link AlertDialogFragment.DialogArgs}構造体の指定によって、<br>
 * メッセージダイアログ/or/選択ダイアログ が切替えられる。<br>
 */
public final class DialogContentBuilder {

	/**
	 * DialogのOptionモード(共通DialogとしてのViewモードを設定).
	 */
	enum DialogMode {
		NORMAL,
		ERROR,
		SETTING,
		RINGTONE,
		SLIDER,
		DATEFORMAT,
		AUTORECSETTING,
		UNLOCK,
		INCOMINGREJECT,
	}

	private Context context;
	private ArrayList<DialogData> items;
	private ChoiceAdapter adapter;
	/**
	 * Set to -1 by createView and holds the tapped row's position afterwards; in RINGTONE mode OK
	 * saves it only when it is at least 0.
	 */
	private int selectedIndex;
	private DialogMode mode;
	/**
	 * AppPrefs key read by populateList to mark the starting row and written by onItemSelected or
	 * onOkClicked.
	 */
	private String prefKey;
	/**
	 * Ringtone preview player; it is non-null only between MediaPlayer.create in onItemSelected
	 * and the next releasePlayer call.
	 */
	private MediaPlayer player;
	/**
	 * Assigned only when args.extra is non-null; when it is checked, both OK and cancel write
	 * FALSE to START_ACTIVITY_IN_BACK_GROUND_CHECK.
	 */
	private CheckBox checkBox = null;
	/**
	 * Static, so every builder instance reports to whichever listener was set last.
	 */
	static ActionListener actionListener;
	private static DismissListener dismissListener;

	public interface ActionListener
	{
		/**
		 * キャンセルボタンタップ時(選択による自動クローズ時を含む)のイベント用メソッド
		 *
		 */
		public void onNegative();

		/**
		 * OKボタンタップ時のイベント用メソッド
		 *
		 */
		public void onPositive();
	}

	interface DismissListener {

		/**
		 * 選択ダイアログを閉じる時のイベント用メソッド
		 *
		 */

		public void onDismiss();

	}

	public DialogContentBuilder(Context context) {
		this.context = context;

		// Boolean modes turn a row position into a preference value through this array, so row 0
		// maps to its first entry, row 1 to its second, and so on.
		boolValues = context.getResources().getStringArray(R.array.value_bool);
	}

	/**
	 * リソース開放.
	 */
	private void releasePlayer() {
		if (player != null) {
			// Runs stop, reset and release, then nulls the field, so a second call does nothing.
			player.stop();
			player.reset();
			player.release();
			player = null;
			// 再生途中で止めた場合も、試聴で入れたスピーカーを戻す
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
		}
	}

	/**
	 * 選択ダイアログ向けの一覧部分生成.
	 */
	private void populateList(ListView listView, CharSequence[] sequences) {
		items = new ArrayList<DialogData>();
		for(int i = 0; i < sequences.length; i++) {
			DialogData item = new DialogData();
			item.setMessage(sequences[i]);
			// The mode decides how the stored preference marks the starting row.
			switch (mode) {
			case SETTING:
			case UNLOCK:
			case INCOMINGREJECT:
			case AUTORECSETTING:
				// A missing value counts as TRUE. TRUE marks row 0 and FALSE marks row 1, so with
				// three rows and a stored false only the second row starts selected; rows past
				// index 1 are never preselected.
				Boolean value = (Boolean)AppPrefs.getInstance().getValue(prefKey, Boolean.TRUE);
				if (value && (i == 0)) {
					item.setSelected(true);
				} else if (!value && (i == 1)) {
					item.setSelected(true);
				}
				break;
			case SLIDER:
			case DATEFORMAT:
			case RINGTONE:
				// The stored position defaults to 0; a stored position outside the list marks no
				// row.
				int index = ((Integer)AppPrefs.getInstance()
						.getValue(prefKey, 0)).intValue();
				if (i == index) {
					item.setSelected(true);
				}
				break;
			default:
				break;
			}
			items.add(item);
		}
		// The adapter reads the items field directly, so items must be rebuilt before it is
		// created.
		adapter = new ChoiceAdapter(context, 0, items);
		listView.setAdapter(adapter);
		//リスト項目タップ時の動作
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				onItemSelected(selectedIndex);
			}
		});
	}

	/**
	 * 選択ダイアログのItem選択時の動作アクション定義.
	 */
	private void onItemSelected(int selectedIndex) {
		//選択したIndex(Radio)以外は取消状態にする
		for (int index = 0; index < adapter.getCount(); index++) {
			// getItemId returns the position itself, so this compares each row's position with the
			// chosen one.
			if (adapter.getItemId(index) == selectedIndex) {
				adapter.getItem(index).setSelected(true);
			} else {
				adapter.getItem(index).setSelected(false);
			}
		}
		adapter.notifyDataSetChanged();
		//Dismissによるアクションと即時保存
		switch (mode) {
		case SETTING:
		case UNLOCK:
		case INCOMINGREJECT:
			// Boolean.valueOf yields true only for a "true" entry, in any letter case. Then
			// onDismissed and the DismissListener run 300 ms later, on the Handler of the calling
			// thread's Looper.
			AppPrefs.getInstance().setValue2(prefKey, Boolean.valueOf(boolValues[selectedIndex]));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onDismissed();
					dismissListener.onDismiss();
				}
			}, 300);
			break;
		case SLIDER:
		case DATEFORMAT:
			// Index modes store the row position itself as the preference value.
			AppPrefs.getInstance().setValue2(prefKey, Integer.valueOf(selectedIndex));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onDismissed();
					dismissListener.onDismiss();
				}
			}, 300);
			break;
		case RINGTONE:
			//選択時は即プレイ
			releasePlayer();
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Speakerphone is forced on for the preview and turned back off when the preview plays
			// to its end or its player is released.
			audioManager.setSpeakerphoneOn(true);
			// The row position indexes SoundResources.getSoundIds(), so the list order must match
			// that array.
			player = MediaPlayer.create(context, SoundResources.getSoundIds()[this.selectedIndex]);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioManager.setSpeakerphoneOn(false);
				}
			});
			player.start();
			break;
		// Saves at once but does not close; the dialog stays open until OK or cancel is tapped.
		case AUTORECSETTING:
			AppPrefs.getInstance().setValue2(prefKey, Boolean.valueOf(boolValues[selectedIndex]));
			break;
		default:
			break;
		}

	}


	/**
	 * キャンセル時のアクション定義.
	 */
	private void onDismissed() {
		// Only the listed modes release the preview and close the preference dialog. UNLOCK,
		// INCOMINGREJECT, NORMAL and ERROR skip straight to the checkbox step.
		switch (mode) {
		case SETTING:
		case SLIDER:
		case DATEFORMAT:
		case RINGTONE:
		case AUTORECSETTING:
			releasePlayer();
			CustomListPreference.dismissDialog();
			break;
		default:
			break;
		}
		if (checkBox != null) {
			if (checkBox.isChecked()) {
				AppPrefs.getInstance().setValue2("START_ACTIVITY_IN_BACK_GROUND_CHECK", Boolean.FALSE);
			}
		}
		// The cancel button and the delayed close after a selection both report through onNegative.
		actionListener.onNegative();

	}

	/**
	 * 「?」ボタンによるFAQ表示処理.
	 */
	private void openFaq() {
		InstructionManualActivity.openFaq(context);
	}

	/**
	 * 「OK」ボタン実行時の処理.
	 */
	private void onOkClicked() {
		switch (mode) {
		case RINGTONE:
			// RINGTONE saves only here, so cancelling after a preview keeps the earlier stored
			// index. A value of -1 means no row was tapped.
			if (selectedIndex >= 0) {
				AppPrefs.getInstance().setValue2(prefKey, Integer.valueOf(selectedIndex));
			}
			releasePlayer();
			CustomListPreference.dismissDialog();
			DialogContentBuilder.dismissListener.onDismiss();
			break;

		default:
			break;
		}

		if (checkBox != null) {
			if (checkBox.isChecked()) {
				AppPrefs.getInstance().setValue2("START_ACTIVITY_IN_BACK_GROUND_CHECK", Boolean.FALSE);
			}
		}

		// OK reports through onPositive in every mode.
		actionListener.onPositive();

	}

	public static void setDismissListener(DismissListener dismissListener) {
		DialogContentBuilder.dismissListener = dismissListener;
	}

	public static void setActionListener(ActionListener actionListener) {
		DialogContentBuilder.actionListener = actionListener;
	}

	/**
	 * 選択された {@link ListView}のIndexを {@code return}する.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * DialogのViewを生成する.
	 * @param args {@link AlertDialogFragment.DialogArgs}構造体
	 */
	public View createView(AlertDialogFragment.DialogArgs args) {
		// Resets the choice for each new view, so a later OK with no tap saves nothing.
		selectedIndex = -1;

		mode = args.options;
		prefKey = args.prefKey;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog, null, false);

		TextView title = (TextView)view.findViewById(R.id.dialogTitle);
		title.setText(args.title);
		TextView message = (TextView)view.findViewById(R.id.dialogMessage);
		ListView listView = (ListView)view.findViewById(R.id.listView);

		Button faq = (Button)view.findViewById(R.id.dialogFAQButton);
		if (args.showFaq) {
			faq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFaq();
				}
			});
		} else {
			faq.setVisibility(View.GONE);
		}

		Button ok = (Button)view.findViewById(R.id.dialogOKButton);
		// A null label hides that button.
		if (args.okLabel != null) {
			ok.setText(args.okLabel);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOkClicked();
				}
			});
		} else {
			ok.setVisibility(View.GONE);
		}

		Button cancel = (Button)view.findViewById(R.id.dialogCancelButton);
		if (args.cancelLabel != null) {
			cancel.setText(args.cancelLabel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDismissed();
				}
			});
		} else {
			cancel.setVisibility(View.GONE);
		}

		//切断ボタン(機器管理画面へ遷移)
		Button buttonDisconnect = (Button)view.findViewById(R.id.dialogDisconnectButton);
		if (args.showDisconnect) {
			buttonDisconnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeviceManagementActivity.start(context);
				}
			});
		} else {
			buttonDisconnect.setVisibility(View.GONE);
		}


		//CheckBoxの設定
		if (args.extra != null) {
			checkBox = (CheckBox)view.findViewById(R.id.dialog_check);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setText(args.extra);
		}

		// The mode decides whether the message, the list or both are shown, and which buttons
		// stay.
		switch (mode) {
		case NORMAL:
			if (args.message != null) {
				message.setVisibility(View.VISIBLE);
				message.setText(args.message);
			} else {
				message.setVisibility(View.GONE);
			}
			listView.setVisibility(View.GONE);
			break;

		case ERROR:
			if (args.message != null) {
				message.setVisibility(View.VISIBLE);
				message.setText(args.message);
			} else {
				message.setVisibility(View.GONE);
			}
			listView.setVisibility(View.GONE);
			// ERROR hides cancel even when cancelLabel is set.
			cancel.setVisibility(View.GONE);
			break;
		case SETTING:
		case SLIDER:
		case UNLOCK:
			// SETTING, SLIDER and UNLOCK share the lock title and message. OK is hidden because a
			// selection closes the dialog by itself.
			title.setText(R.string.title_setting_lock);
			message.setText(R.string.section_setting_lock);
			populateList(listView, args.items);
			ok.setVisibility(View.GONE);

			// With OK gone, cancel is moved to the parent's end edge; the same step repeats for
			// INCOMINGREJECT and DATEFORMAT.
			RelativeLayout.LayoutParams lockAlignParams = (RelativeLayout.LayoutParams)cancel.getLayoutParams();
			lockAlignParams.addRule(RelativeLayout.ALIGN_PARENT_END);
			cancel.setLayoutParams(lockAlignParams);
			break;
		case INCOMINGREJECT:
			title.setText(R.string.title_setting_incoming_reject);
			message.setText(R.string.section_setting_incoming_reject);
			populateList(listView, args.items);
			ok.setVisibility(View.GONE);

			RelativeLayout.LayoutParams rejectAlignParams = (RelativeLayout.LayoutParams)cancel.getLayoutParams();
			rejectAlignParams.addRule(RelativeLayout.ALIGN_PARENT_END);
			cancel.setLayoutParams(rejectAlignParams);
			break;
		case DATEFORMAT:
			title.setText(R.string.title_setting_date);
			populateList(listView, args.items);
			ok.setVisibility(View.GONE);
			message.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams alignParams = (RelativeLayout.LayoutParams)cancel.getLayoutParams();
			alignParams.addRule(RelativeLayout.ALIGN_PARENT_END);
			cancel.setLayoutParams(alignParams);
			break;
		case RINGTONE:
			title.setText(R.string.title_setting_ringtone);
			populateList(listView, args.items);
			message.setText(R.string.section_setting_ringtone);
			// RINGTONE and AUTORECSETTING keep OK because their selection does not close the
			// dialog.
			ok.setVisibility(View.VISIBLE);
			break;
		case AUTORECSETTING:
			title.setText(R.string.title_setting_auto_record);
			populateList(listView, args.items);
			message.setText(R.string.section_setting_auto_record);
			ok.setVisibility(View.VISIBLE);
			break;
		default:
			break;
			
		}

		return view;
	}

	/**
	 * 選択肢Indexに対応する真偽値の文字列
	 */
	String[] boolValues;



	/**
	 * 選択ダイアログ向けのBaseAdapter.
	 */
	private class ChoiceAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**
		 * The resource id and list arguments are not kept; getItem and getCount read the outer
		 * items field.
		 */
		public ChoiceAdapter(Context context, int textViewResourceId,
				ArrayList<DialogData> objects) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public DialogData getItem(int index) {
			return items.get(index);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the ListView passes one and inflates only when it passes
			// none.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_dialog, parent, false);
			}

			final DialogData item = getItem(position);

			TextView text = (TextView)convertView.findViewById(R.id.dialogItem);
			text.setText(item.getMessage());

			RadioButton radio = (RadioButton)convertView.findViewById(R.id.radioButton);
			radio.setChecked(item.isSelected());
			// Clears every row, marks this one and then goes through onItemSelected, the same path
			// a row tap takes, so radio taps also save or play.
			radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int index = 0; index < getCount(); index++) {
						items.get(index).setSelected(false);
					}
					item.setSelected(true);
					notifyDataSetChanged();
					selectedIndex = position;
					onItemSelected(selectedIndex);
				}
			});

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
