/*
 * Shows recorded items in two bottom tabs, an automatic list and a manual list, each hosted as a
 * fragment in the container view, and routes menu, back-key and dialog actions to whichever list
 * fragment is current. Menu picks lead to confirmation dialogs whose fragment tag records which
 * action was asked for, and onPositiveClick reads that tag back to decide what to do. The action
 * bar title is set on each tab change and is also the value later used to tell the automatic list
 * from the manual one. Two flags drive the options menu: editMode chooses the edit or the normal
 * item group, and optionsMenuEnabled, set by the fragment, shows or hides the whole menu.
 */
package jp.co.ixtevan.ixgsystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

import app.prefs.AppPrefs;
import app.sync.SettingsSync;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

/**
 * 録画一覧画面処理
 */
public class RecordingListActivity extends BaseOrientationActivity implements
		AlertDialogFragment.DialogActionListener,
		BaseRecordingListFragment.ListChangeListener,
		MessageDialogManager.ErrorSource {

	private static final String logTag = RecordingListActivity.class
			.getSimpleName();
	/**
	 * Holds the most recently shown confirmation dialog; each new dialog overwrites it.
	 */
	private AlertDialogFragment confirmDialog;
	/**
	 * Created lazily by the first setActionBarTitle call, which also sets up the action bar; later
	 * calls only change its text.
	 */
	private ActionBarTitleHelper actionBarHelper;
	/**
	 * Last title passed to setActionBarTitle; onPositiveClick compares it with the automatic-list
	 * title to tell which tab is showing.
	 */
	protected String actionBarTitle;
	/** 編集モード */
	private boolean editMode;

	/** オプションメニューの表示制御フラグ */
	private boolean optionsMenuEnabled = false;
	private boolean m_bProtect_UnDelDialogShow;
	/**
	 * Starts empty and changes only in onTabChanged, so onResume does nothing until a tab switch
	 * has been reported.
	 */
	private String lastTabId = "";

	/**
	 * Tab indicator view; an inner class because it reads the color state list through the
	 * enclosing activity.
	 */
	public class TabIndicatorView extends FrameLayout {
		public TabIndicatorView(Context p_oContext) {
			super(p_oContext);
		}

		/**
		 * Inflates the tab layout with a null parent and adds it as this frame's only child, then
		 * styles its text with the cached typeface, the tab text color list and the tab title
		 * size.
		 */
		public TabIndicatorView(LayoutInflater p_oInflater, Context p_oContext,
				String p_oTitle) {
			this(p_oContext);
			@SuppressLint("InflateParams")
			View oView = p_oInflater.inflate(R.layout.tab_widget_bottom, null);
			TextView oTextView = oView.findViewById(R.id.BottomTabText);
			oTextView.setTypeface(TypefaceCache.getInstance().getTypeface(getContext()));
			oTextView.setText(p_oTitle);
			oTextView.setTextColor(RecordingListActivity.this.getColorStateList(R.color.tab_color_text));
			oTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					getResources().getDimension(R.dimen.tabtitle_fontsize));

			addView(oView);
		}
	}

	/**
	 * Wraps each top-level item title in a span spanning the whole text so it draws in the cached
	 * typeface; submenu items are not visited.
	 */
	private void applyMenuTypeface(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem m = menu.getItem(i);
			SpannableString s = new SpannableString(m.getTitle());
			CustomTypefaceSpan typeSpan = new CustomTypefaceSpan("",
					TypefaceCache.getInstance().getTypeface(RecordingListActivity.this));
			s.setSpan(typeSpan, 0, s.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			m.setTitle(s);
		}
	}

	/** 編集モード変更 */
	private void setEditMode(boolean p_oEditMode) {
		Logger.logVerbose(logTag, "changeEditMode() mode = " + p_oEditMode);

		// Nothing changes when the container holds no fragment: editMode keeps its old value and
		// the menu is not refreshed.
		Fragment oFragment = getSupportFragmentManager().findFragmentById(
				R.id.container);
		if (oFragment != null) {
			editMode = p_oEditMode;
			if (oFragment instanceof BaseRecordingListFragment) {
				((BaseRecordingListFragment) oFragment).setEditMode(p_oEditMode);
			}
			// Makes the system call onPrepareOptionsMenu again, which swaps the edit and normal
			// item groups to match editMode.
			invalidateOptionsMenu();
		}
	}

	/** 未保護リスト録画データ削除 */
	private void deleteUnprotected(boolean p_oIsAll) {
		Logger.logVerbose(logTag, "deleteUnProtectListdata() isAll = "
				+ p_oIsAll);

		Fragment oFragment = getSupportFragmentManager().findFragmentById(
				R.id.container);
		// Silently does nothing unless the current fragment is a recording list.
		if (oFragment != null && oFragment instanceof BaseRecordingListFragment) {
			((BaseRecordingListFragment) oFragment).deleteUnprotected(p_oIsAll);
		}
	}

	/** 全削除 */
	private void onAllDeleteSelected()
	{
		Logger.logVerbose(logTag, "doOnOptionsItemSelected_alldelete()");
		// The delete-all dialog is offered only when the current list has at least one item.
		if (isViewListItem())
		{
			showRecordDeleteDialog(true);
		}
	}

	/** 閉じる */
	private void onCloseSelected()
	{
		Logger.logVerbose(logTag, "doOnOptionsItemSelected_close()");

		setEditMode(false);
	}

	/** 削除 */
	private void onDeleteSelected()
	{
		Logger.logVerbose(logTag, "doOnOptionsItemSelected_delete()");
		Fragment oFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		boolean lockItem = false;
		if (oFragment != null && oFragment instanceof BaseRecordingListFragment) {
			// The delete dialog opens only when the current list reports a selected item; with no
			// list fragment it stays closed.
			lockItem = ((BaseRecordingListFragment) oFragment).hasSelectedItem();
		}
		if (lockItem)
		{
			showRecordDeleteDialog(false);
		}

	}

	/** 編集 */
	private  void onEditSelected()
	{
		Logger.logVerbose(logTag, "doOnOptionsItemSelected_edit()");
		setEditMode(true);
	}

	/** 戻る */
	private  void onHomeSelected()
	{
		Logger.logVerbose(logTag, "doOnOptionsItemSelected_home()");
		// Back and Home first leave edit mode; only a second press, outside edit mode, closes the
		// screen.
		if (editMode)
		{
			setEditMode(false);
		}
		else
		{
			finish();
		}
	}

	/** 保護する */
	private void onProtectSelected()
	{
		Logger.logVerbose(logTag, "doOnOptionsItemSelected_protect()");
		setProtectState(true);
	}

	/** 保護を解除する */
	private void onUnprotectSelected()
	{
		Logger.logVerbose(logTag, "doOnOptionsItemSelected_unprotect()");
		setProtectState(false);
	}

	private boolean hasLockedItems(boolean p_oIsAll) {
		Logger.logVerbose(logTag, "isLockItem() isAll = " + p_oIsAll);

		Fragment oFragment = getSupportFragmentManager().findFragmentById(
				R.id.container);
		// Returns false when the container holds no list fragment, which onPositiveClick treats as
		// nothing protected.
		if (oFragment != null && oFragment instanceof BaseRecordingListFragment) {
			return ((BaseRecordingListFragment) oFragment)
					.hasProtectedItem(p_oIsAll);
		} else
			return false;
	}

	/** 保護データ削除ダイアログ表示 */
	private void showProtectUndeleteDialog(final boolean m_bIsAll) {
		// Posting defers the dialog until the current message, such as the click callback of the
		// delete dialog that led here, has finished.
		new Handler().post(new Runnable() {
			public void run() {
				m_bProtect_UnDelDialogShow = true;
				AlertDialogFragment.DialogArgs p_oDialogArgs = new AlertDialogFragment.DialogArgs();
				p_oDialogArgs.title = LocaleHelper
						.getLocalizedString(MyApplication.getInstance()
								.getApplicationContext(),
								R.string.title_protect_undelete);
				p_oDialogArgs.message = LocaleHelper
						.getLocalizedString(MyApplication.getInstance()
								.getApplicationContext(), R.string.msg_protect_undelete);
				// This dialog has only an OK button; no cancel label is set.
				p_oDialogArgs.okLabel = LocaleHelper.getLocalizedString(
						MyApplication.getInstance(), R.string.btn_ok);
				p_oDialogArgs.listener = RecordingListActivity.this;
				p_oDialogArgs.options = DialogContentBuilder.DialogMode.NORMAL;
				Logger.logVerbose(logTag,
						"protectUndelete_DialogShow() title   = "
								+ p_oDialogArgs.title);
				Logger.logVerbose(logTag,
						"protectUndelete_DialogShow() message = "
								+ p_oDialogArgs.message);
				confirmDialog = AlertDialogFragment
						.newInstance(p_oDialogArgs);
				// The tag carries the single-or-all choice through to onPositiveClick.
				confirmDialog
						.show(getSupportFragmentManager(),
								(m_bIsAll) ? "NOTIFY_ALLDEL_LOCKREC"
										: "NOTIFY_DEL_LOCKREC");
			}
		});
	}

	/** 録画データ削除ダイアログ表示 */
	private void showRecordDeleteDialog(boolean p_oIsAll) {
		AlertDialogFragment.DialogArgs p_oDialogArgs = new AlertDialogFragment.DialogArgs();
		p_oDialogArgs.title = LocaleHelper.getLocalizedString(
				MyApplication.getInstance(), R.string.title_record_delete);
		p_oDialogArgs.message = LocaleHelper.getLocalizedString(
				MyApplication.getInstance(), R.string.msg_record_delete);
		p_oDialogArgs.okLabel = LocaleHelper.getLocalizedString(
				MyApplication.getInstance(), R.string.btn_ok);
		p_oDialogArgs.cancelLabel = LocaleHelper.getLocalizedString(
				MyApplication.getInstance(), R.string.btn_cancel);
		p_oDialogArgs.listener = this;
		p_oDialogArgs.options = DialogContentBuilder.DialogMode.NORMAL;
		Logger.logVerbose(logTag, "recordDelete_DialogShow() title   = "
				+ p_oDialogArgs.title);
		Logger.logVerbose(logTag, "recordDelete_DialogShow() message = "
				+ p_oDialogArgs.message);

		confirmDialog = AlertDialogFragment
				.newInstance(p_oDialogArgs);

		// The tag encodes whether this is a single or an all delete, and onPositiveClick reads
		// it back from there.
		confirmDialog.show(
				getSupportFragmentManager(),
				(p_oIsAll) ? "NOTIFY_ALLDEL_RECDATA"
						: "NOTIFY_DEL_RECDATA");

	}

	/** アクションバータイトル設定 */
	private void setActionBarTitle(String p_oTitle) {
		Logger.logVerbose(logTag, "setActionBar() title=" + p_oTitle);

		// The first call also configures the action bar with this title; because onCreate calls
		// this before anything else, the helper is in place before any tab change.
		if (actionBarHelper == null) {
			actionBarHelper = new ActionBarTitleHelper();
			actionBarHelper.setupActionBar(this, getSupportActionBar(), p_oTitle, true);
		} else {
			actionBarHelper.setTitleText(p_oTitle);
		}
		actionBarTitle = p_oTitle;
	}

	/** プロテクトオン・オフ */
	private void setProtectState(boolean p_oIsProtect) {
		Logger.logVerbose(logTag, "setProtectState() isProtect = " + p_oIsProtect);

		Fragment oFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (oFragment != null && oFragment instanceof BaseRecordingListFragment) {
			((BaseRecordingListFragment) oFragment).setProtectState(p_oIsProtect);
		}
	}

	/** 再登録画面表示 */
	private void returnToRegistration() {
		// Opens the registration screen and finishes this one so it is not left on the back stack.
		StartRegistrationActivity.start(this);
		finish();
	}

	/** 状態を判定 */
	public boolean isViewListItem() {
		Logger.logVerbose(logTag, "isViewListItem()");

		Fragment oFragment = getSupportFragmentManager().findFragmentById(
				R.id.container);
		if (oFragment != null && oFragment instanceof BaseRecordingListFragment) {
			// Reports whether the current list has items; false when there is no list fragment.
			return ((BaseRecordingListFragment) oFragment)
					.hasItems();
		} else
			return false;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so resources and strings resolve in the locale the helper has
		// saved.
		super.attachBaseContext(LocaleContextWrapper
				.wrapWithSavedLocale(newBase));
	}

	/**
	 * The tab id is what onTabChanged switches on, so any new id needs a matching case there; the
	 * bundle, holding the tab tag under "name", is passed to the fragment class the tab host
	 * creates.
	 */
	protected void addTab(FragmentTabHost p_oTabHost,
			LayoutInflater p_oInflater, String p_oTabId, String p_oTitle,
			String p_oTabTag, Class<?> p_oClass) {
		TabHost.TabSpec oTabSpec = p_oTabHost.newTabSpec(p_oTabId);
		View oTabView = new TabIndicatorView(p_oInflater, this, p_oTitle);
		oTabView.setBackgroundResource(R.drawable.tab_btn_material_bottom);
		oTabSpec.setIndicator(oTabView);
		Bundle oBundle = new Bundle();
		oBundle.putString("name", p_oTabTag);
		p_oTabHost.addTab(oTabSpec, p_oClass, oBundle);
	}

	@Override
	public void onRequestFailed(int p_iMessageId, int p_iResultCode) {
		// Reports failures through the shared message dialog manager, with this activity as its
		// host.
		MessageDialogManager.getInstance().showErrorDialog(
				RecordingListActivity.this, p_iMessageId, p_iResultCode);
	}

	@Override
	public void onPositiveClick(String p_oTag) {
		Logger.logVerbose(logTag, "onPositiveClick() tag = " + p_oTag);

		switch (p_oTag) {
			// These error tags need no follow-up action once OK is pressed.
			case "GDPR_ERROR":
			case "COMM_ERROR": {

			}
			break;

			case "UNREGISERTED_ERROR": {
				// Clears the stored account and turns debug mode off before sending the user back
				// to registration.
				AppPrefs.getInstance().clearAccount();
				MyApplication.setDebugMode(false);
				returnToRegistration();
			}
			break;

			case "NOTIFY_DEL_LOCKREC":
			case "NOTIFY_ALLDEL_LOCKREC": {
				// The same case handles single and bulk deletes; the tag alone tells them apart.
				boolean p_oIsAll = (p_oTag
						.equals("NOTIFY_ALLDEL_LOCKREC")) ? true
						: false;

				Fragment oFragment = getSupportFragmentManager().findFragmentById(
						R.id.container);

				if (oFragment != null) {
					// On the automatic list, OK on the protected-items notice requests the list
					// again and deletes nothing; only the manual list goes on to delete.
					if (oFragment instanceof AutoRecordListFragment) {
						((AutoRecordListFragment) oFragment).requestRecList();
					} else if (oFragment instanceof ManualRecordingListFragment) {
						deleteUnprotected(p_oIsAll);
					}
				}
			}
			break;

			case "NOTIFY_DEL_RECDATA":
			case "NOTIFY_ALLDEL_RECDATA": {

				boolean p_oIsAll = (p_oTag.equals("NOTIFY_ALLDEL_RECDATA")) ? true
						: false;

				// When protected items are involved and the title is not the automatic-list title,
				// a notice about protected items is shown first and deleting waits for its OK;
				// otherwise deleting starts at once.
				if (hasLockedItems(p_oIsAll)) {
					if (!actionBarTitle
							.equals(LocaleHelper.getLocalizedString(this,
									R.string.title_auto_rec_list))) {
						Logger.logInfo(logTag,
								"!actionbarTitle.equals(R.string.title_auto_rec_list)");
						showProtectUndeleteDialog(p_oIsAll);
					} else {
						deleteUnprotected(p_oIsAll);
					}
				} else {
					deleteUnprotected(p_oIsAll);
				}
			}
			break;

			default: {
				Logger.logVerbose(logTag, "onPositiveClick(tag=" + p_oTag
						+ "), tag unknown.");
			}
			break;
		}
	}

	@Override
	public String getLabel() {
		return logTag;
	}

	/**
	 * Called by the list fragment; false hides the whole options menu on its next preparation.
	 */
	@Override
	public void onEditableChanged(boolean p_oVisible) {
		optionsMenuEnabled = p_oVisible;
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logVerbose(logTag, "onCreate() savedInstanceState = " + savedInstanceState);

		// Sets actionBarTitle before anything can compare it, so onPositiveClick never sees it
		// unset.
		setActionBarTitle(LocaleHelper.getLocalizedString(this,
				R.string.title_auto_rec_list));

		// 編集モードフラグを読み込む
		editMode = ((savedInstanceState != null) && savedInstanceState
				.getBoolean("EDIT_MODE"));

		setContentView(R.layout.activity_reclist);

		FragmentTabHost oTabHost = findViewById(android.R.id.tabhost);
		// The tab host creates and swaps tab fragments in the container view, the same view every
		// findFragmentById call here reads.
		oTabHost.setup(this, getSupportFragmentManager(),
				R.id.container);

		LayoutInflater oInflater = LayoutInflater.from(this);

		// タブを追加する
		addTab(oTabHost, oInflater, "tabauto", LocaleHelper.getLocalizedString(this,
				R.string.tab_auto_rec), "Tabauto",
				AutoRecordListFragment.class);
		addTab(oTabHost, oInflater, "tabmanual",
				LocaleHelper.getLocalizedString(this, R.string.tab_manual_rec),
				"Tabmanual", ManualRecordingListFragment.class);

		// タブが切り替わったときの操作
		oTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Logger.logVerbose(logTag, "onTabChanged() tabId = " + tabId
						+ ", lastTab = " + lastTabId);
				// Every tab switch leaves edit mode before changing the title, so the new tab
				// always starts in normal mode.
				lastTabId = tabId;
				setEditMode(false);

				switch (tabId) {
					case "tabauto": {
						setActionBarTitle(LocaleHelper
								.getLocalizedString(getApplicationContext(),
										R.string.title_auto_rec_list));
					}
					break;

					case "tabmanual": {
						setActionBarTitle(LocaleHelper
								.getLocalizedString(getApplicationContext(),
										R.string.title_manual_rec_list));
					}
					break;

					default: {
						// Unknown ids only log; the title keeps its previous value.
						Logger.logVerbose(logTag, "onTabChanged() Faild.");
					}
					break;
				}
			}
		});

		// Setting this private static flag to false makes the action bar show an overflow button
		// even on devices with a hardware menu key; any reflection failure is reported and the
		// screen carries on.
		try {
			ViewConfiguration oConfiguration = ViewConfiguration.get(this);
			Field iMenuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");

			if (iMenuKeyField != null) {
				iMenuKeyField.setAccessible(true);
				iMenuKeyField.setBoolean(oConfiguration, false);
			}
		} catch (Exception p_oExpetion) {
			p_oExpetion.printStackTrace();
			SettingsSync.reportError(p_oExpetion);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is styled right after inflation so both groups show the custom typeface.
		getMenuInflater().inflate(R.menu.list_edit, menu);
		applyMenuTypeface(menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The back key is always consumed and sent to onHomeSelected, so in edit mode it only
			// leaves edit mode.
			case KeyEvent.KEYCODE_BACK:
				onHomeSelected();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id)
		{
			case R.id.menu_edit:
				onEditSelected();
				break;
			case R.id.menu_delete:
				onDeleteSelected();
				break;
			case R.id.menu_alldelete:
				onAllDeleteSelected();
				break;
			case R.id.menu_close:
				onCloseSelected();
				break;
			case R.id.menu_protect:
				onProtectSelected();
				break;
			case R.id.menu_unprotect:
				onUnprotectSelected();
				break;

			case android.R.id.home: {
				onHomeSelected();
			}
			break;
			// Ids not handled here go to the superclass, whose result is returned.
			default:
				Logger.logVerbose(this.logTag, "onOptionsItemSelected id(" + id + ") is unknown." );
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Exactly one of the two groups is visible at any time.
		menu.setGroupVisible(R.id.group_edit, editMode);
		menu.setGroupVisible(R.id.group_normal, !editMode);

		// Returning false hides the whole menu. The flag is driven by the fragment through
		// onEditableChanged, separately from editMode, which only picks which group is visible.
		return optionsMenuEnabled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logVerbose(logTag, "onResume()");

		// マニュアル録画タブ表示中はリストのフラグメントを再アタッチする
		if (lastTabId.equals("tabmanual")) {
			// Detaching and attaching the first fragment in the manager rebuilds its view, so the
			// manual list is redrawn on each return to this screen.
			if (getSupportFragmentManager().getFragments().size() > 0) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ManualRecordingListFragment f = (ManualRecordingListFragment) getSupportFragmentManager().getFragments().get(0);
				ft.detach(f);
				ft.attach(f);
				ft.commit();
			}
		}

	}

	@Override
	public void onNegativeClick(String p_oTag) {
		Logger.logVerbose(logTag, "onNegativeClick() tag = " + p_oTag);

		switch (p_oTag) {
			case "NOTIFY_DEL_RECDATA":
			case "NOTIFY_ALLDEL_RECDATA":
			case "NOTIFY_DEL_LOCKREC":
			// Cancelling a delete dialog needs no action; the dialog just closes.
			case "NOTIFY_ALLDEL_LOCKREC": {

				break;

			}

			default: {
				Logger.logVerbose(logTag, "onNegativeClick(tag=" + p_oTag
						+ "), tag unknown.");
			}
			break;
		}
	}

	@Override
	public String getErrorType() {
		// Fixed value returned to the error-reporting interface.
		return "0901";
	}
}
