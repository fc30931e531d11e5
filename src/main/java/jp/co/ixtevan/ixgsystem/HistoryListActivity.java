/*
 * Shows call history in two tabs, one for all history and one for unanswered calls, each backed by
 * a HistoryTabFragment. The activity copies both lists from RecordingRepository into the shared
 * RecordListState singleton on create, on every tab change and on every resume. Each fragment
 * reads its list from that singleton when it builds its ListView, then stores its items and
 * adapter back into it. On resume, the first fragment is detached and reattached so its view is
 * rebuilt from the refreshed lists. The back key and the home button both just finish the screen.
 */
package jp.co.ixtevan.ixgsystem;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

// 着信履歴リスト
public class HistoryListActivity extends BaseOrientationActivity
{
    // ログ出力用
    private static final String logTag = HistoryListActivity.class.getSimpleName();

    /**
     * Created lazily by setActionBarTitle.
     */
    private ActionBarTitleHelper actionBarHelper;

    /**
     * Id of the last selected tab. It starts empty, so the first tab change always counts as a
     * switch to a new tab.
     */
    private String lastTabId = "";

    // アクションバータイトル設定
    private void setActionBarTitle(String title) {

        Logger.logVerbose(logTag, "setActionBar() title=" + title);

        // The first call builds the helper and sets up the action bar; later calls only replace
        // the title text.
        if (actionBarHelper == null) {

            actionBarHelper = new ActionBarTitleHelper();
            actionBarHelper.setupActionBar(this, getSupportActionBar(), title, true);
        }
        else {
            actionBarHelper.setTitleText(title);
        }
    }

    /**
     *
     * @param newBase コンテキスト
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ログ
        Logger.logVerbose(logTag, "onCreate() savedInstanceState = " + savedInstanceState);

        // アクションバーセットアップ
        setActionBarTitle(LocaleHelper.getLocalizedString(this, R.string.title_history_list));

        setContentView(R.layout.activity_historylist);

        // Loaded before the tabs are added, so RecordListState already holds both lists when a tab
        // fragment first loads its items.
        refreshHistoryLists();

        // FragmentTabHost
        final FragmentTabHost host = findViewById(android.R.id.tabhost);
        // Tab fragments are placed in the R.id.content container and managed by this activity's
        // support fragment manager.
        host.setup(this, getSupportFragmentManager(), R.id.content);

        final TabWidget widget = findViewById(android.R.id.tabs);

        final LayoutInflater inflater = LayoutInflater.from(this);

        // Tab id "tab1" goes with the fragment name "Tab1", which loadItems uses to pick all
        // history; "tab2" with "Tab2" picks the unanswered list.
        addTab(
                host,
                widget,
                inflater,
                "tab1",
                LocaleHelper.getLocalizedString(this, R.string.segment_all),
                "Tab1"
        );

        addTab(
                host,
                widget,
                inflater,
                "tab2",
                LocaleHelper.getLocalizedString(this, R.string.segment_unanswered),
                "Tab2"
        );

        // タブNoの変化を監視
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int nextTab = 0;
                    Logger.logVerbose(logTag, "onTabChanged() tabId = " + tabId + ", lastTab = " + lastTabId );

                    // メニュー再作成させる
                    invalidateOptionsMenu();

                    // Both lists are reloaded first, so the fragment about to be shown reads
                    // current data.
                    refreshHistoryLists();
                    // On a switch to a different tab, the protected flag is cleared on every item
                    // currently in RecordListState. Those items belong to the most recently built
                    // list, and reselecting the same tab id leaves them untouched.
                    if (!lastTabId.equals(tabId)) {
                        lastTabId = tabId;
                        for (int i = 0; i < RecordListState.getInstance().getItems().size(); i++)
                            RecordListState.getInstance().getItems().get(i).setProtected(false);
                    }
                    switch (tabId) {
                        case "tab1":
                            nextTab = 0;
                            break;
                        case "tab2":
                            nextTab = 1;
                            break;
                        default:
                            nextTab = -1;
                            break;
                    }

                    switch (nextTab) {
                        case 0:
                            break;
                        case 1:
                        default:
                            break;
                    }
            }
        });
    }

    /**
     * The back key finishes this screen directly and consumes the event; every other key goes to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // 一段階前の画面に戻る
                finish();

                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean ret;

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:

                // 一段階前の画面に戻る
                finish();
                ret = true;
                break;
            default:
                // 想定外のメニュー操作
                Logger.logVerbose(logTag, "onOptionsItemSelected id(" + itemId + ") is unknown.");
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ログ
        Logger.logVerbose(logTag, "onResume()");
        refreshHistoryLists();
        // Runs only when a fragment exists. Detaching and reattaching it in one transaction
        // rebuilds its view, so onCreateView reloads items from the lists refreshed just above.
        if (getSupportFragmentManager().getFragments().size() > 0) {
            final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            HistoryTabFragment frg = (HistoryTabFragment) getSupportFragmentManager().getFragments().get(0);
            tx.detach(frg);
            tx.attach(frg);
            tx.commit();
        }

    }

    // 着信履歴を更新
    protected void refreshHistoryLists() {

        // All history is stored as recList, which Tab1 reads; unanswered history is stored as
        // records, which Tab2 reads.
        RecordListState.getInstance().setRecList(RecordingRepository.getInstance().getHistoryList());
        RecordListState.getInstance().setRecords(RecordingRepository.getInstance().getUnansweredHistory());
    }

    /**
     * Each tab gets an inflated TextView as its indicator and a new HistoryTabFragment that
     * receives the given name as its "name" argument.
     */
    protected void addTab(
            @NonNull final FragmentTabHost host,
            @NonNull final TabWidget widget,
            @NonNull final LayoutInflater inflater,
            @NonNull final String tabId,
            @NonNull final String tabLabel,
            @NonNull final String name)
    {
        TabHost.TabSpec tab = host.newTabSpec(tabId);

        TextView tabLabelView = (TextView)inflater.inflate(
                R.layout.tab_widget, widget, false);
        tabLabelView.setBackgroundResource(R.drawable.tab_btn_material);
        tabLabelView.setTextColor(getColorStateList(R.color.tab_color_text));
        tabLabelView.setText(tabLabel);
        tabLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                getResources().getDimension(R.dimen.tabtitle_fontsize));
        tab.setIndicator(tabLabelView);

        // 各タブに引数として渡すデータをセット
        final Bundle args = new Bundle();
        // This name, not the tab id, is what loadItems compares against "Tab1" and "Tab2".
        args.putString("name", name);
        host.addTab(tab, HistoryTabFragment.class, args);
    }

    // 着信履歴リストタブ内フラグメント
    public static class HistoryTabFragment
            extends Fragment {

        /**
         * True when the list shows only a single placeholder row instead of history entries.
         */
        private boolean emptyState;

        /**
         * Chooses the list by the "name" argument. A missing or unknown name leaves the list null,
         * which gives the same "history disabled" row as a null list from the state.
         */
        private ArrayList<HistoryItem> loadItems() {

            // レコード選択状態の初期化
            ArrayList<HistoryItem> items = new ArrayList<>();

            // タブ名をフラグメントの名前とする(Tab1or2)
            String mytabname = "";

            mytabname = getArguments().getString("name");
            if(mytabname == null)
                mytabname = "";

            List<PlaylistItem> list = null;
            // A retained fragment loads again on each re-attach, so the last load decides.
            emptyState = false;
            if("Tab1".equals(mytabname))
                list = RecordListState.getInstance().getRecList();
            else if("Tab2".equals(mytabname))
                list = RecordListState.getInstance().getRecords();

            if (list != null) {
                if (list.size() == 0) {
                    // An empty list becomes one ERROR row holding the empty-history message.
                    items.add(new HistoryItem(
                            new PlaylistItem(
                                    LocaleHelper.getLocalizedString(getContext(), R.string.item_history_list_empty)),
                            HistoryItem.HistoryItemType.ERROR));
                    emptyState = true;
                } else
                    for (int i = 0; i < list.size(); i ++) {
                        // Rows from the all-history tab are typed as incoming; rows from the
                        // unanswered tab are typed as unanswered.
                        final HistoryItem item =
                                new HistoryItem(
                                        list.get(i),
                                        "Tab1".equals(mytabname) ? HistoryItem.HistoryItemType.HIST_INCOMING : HistoryItem.HistoryItemType.HIST_UNANSWERED);
                        items.add(item);
                    }
            } else {

                // 履歴リストが使用できない場合

                // 未使用を知らせるメッセージを挿入
                items.add(new HistoryItem(
                        new PlaylistItem(
                                LocaleHelper.getLocalizedString(getContext(), R.string.item_history_list_disable)),
                        HistoryItem.HistoryItemType.ERROR));
                emptyState = true;
            }

            return items;
        }
        public ListView createListView(final Activity context) {

            ListView listView = new ListView(context);

            // レコードリストをロード
            final ArrayList<HistoryItem> items = loadItems();
            // Items and adapter go into the shared state, so other code, such as the tab-change
            // loop, sees only the list built most recently.
            RecordListState.getInstance().setItems(items);

            RecordListState.getInstance().setAdapter(new HistoryListAdapter(getActivity(), RecordListState.getInstance().getItems()));
            listView.setAdapter(RecordListState.getInstance().getAdapter());

            return listView;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // ログ
            Logger.logVerbose(logTag, "onCreateView() savedInstanceState = " + savedInstanceState);

            // The retained instance keeps emptyState and its arguments across configuration
            // changes; each new view still reloads its items.
            setRetainInstance(true);
            ListView listView = createListView(getActivity());

            // A placeholder-only list is made non-clickable and unfocusable, and its dividers are
            // hidden.
            if (emptyState) {

                listView.setClickable(false);
                listView.setItemsCanFocus(false);
                listView.setFocusable(false);
                listView.setDividerHeight(0);
            }
            listView.setDrawSelectorOnTop(false);
            // History rows get no click handler here.
            listView.setOnItemClickListener(null);


            return listView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clears the shared adapter so RecordListState does not keep the one built for this
            // fragment's activity.
            RecordListState.getInstance().setAdapter(null);
        }
    }
}
