/*
 * Keeps the client group's topic list as JSON in AppPrefs under "clientgroup_topic" and uses it to
 * decide which source hierarchies to set or unset in the native module. requestTgSpGrInfoData
 * sends a query on a new thread. The results come back through setTgSpGrInfoData, which forwards
 * them to the Callback, and setClientGrpTopic, which rebuilds the stored list from the topic info.
 * setTgSpGrInfoNfyData compares a notified hierarchy against that stored list and acts according
 * to the notification kind. getValue rereads the preferences on every call, so mTopics only
 * mirrors the last read or write.
 */
package jp.co.ixtevan.aiacclibjni;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.ixtevan.aiacclibdef.AiaccLibHierarchyPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTgSpGrInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTgSpGrInfoNfyPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTopicPrm;
import jp.co.ixtevan.util.Logger;

public class ClientGrpTopicManager {
    private static final String TAG = ClientGrpTopicManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance needs no null check.
     */
    private static final ClientGrpTopicManager ourInstance = new ClientGrpTopicManager();

    public interface Callback {
        void didSetTgSpGrInfoData(AiaccLibTgSpGrInfoGetPrm tgSpGrInfoDataPrm);
    }

    private List<AiaccLibHierarchyPrm> mTopics;
    public Callback mCallback;

    public static ClientGrpTopicManager getInstance() {
        return ourInstance;
    }

    private ClientGrpTopicManager() {
    }

    public void requestTgSpGrInfoData () {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AiaccLibTgSpGrInfoGetPrm dataIn = new AiaccLibTgSpGrInfoGetPrm();
                dataIn.log(TAG);
                AiacclibModule libModule = AiacclibModule.getInstance();
                short ret = libModule.wrap_get_tgspgr_info_req(dataIn);
                if (ret != 0) {
                    Logger.logVerbose(TAG, "requestTgSpGrInfoData() get_tgspgr_info_req() false ret = "+ret);
                }
            }
        }).start();
    }

    public void setTgSpGrInfoData(AiaccLibTgSpGrInfoGetPrm tgSpGrInfoDataPrm) {
        // There is no null check, so a Callback must be set through setCallback or the public
        // field before this is called.
        mCallback.didSetTgSpGrInfoData(tgSpGrInfoDataPrm);
    }

    public void setClientGrpTopic(AiaccLibTgSpGrInfoGetPrm tgSpGrInfoDataPrm) {
        Logger.logVerbose(TAG, "setClientGrpTopic()  ----START");

        List<AiaccLibHierarchyPrm> newList = new ArrayList<>();

        AiaccLibTopicPrm tpcInfoS = tgSpGrInfoDataPrm.getkTpcInfoS();

        // A null topic info leaves the stored list untouched, while a non-null info with zero
        // topics replaces it with an empty list.
        if (tpcInfoS != null) {
            for (int i = 0; i < tpcInfoS.getNum(); i++) {
                AiaccLibHierarchyPrm dat = new AiaccLibHierarchyPrm(tpcInfoS.getTopic(i));
                newList.add(dat);
            }
            setValue(newList);
        }

        Logger.logVerbose(TAG, "setClientGrpTopic()  ----END");
    }

    public void setTgSpGrInfoNfyData(AiaccLibTgSpGrInfoNfyPrm tgSpGrInfoDataPrm) {
        Logger.logVerbose(TAG, "setTgSpGrInfoNfyData()  ----START");

        // An empty string is used when no client id has been stored.
        String clientId = (String) AppPrefs.getInstance().getValue("client_id", "");
        String kHierarchy = tgSpGrInfoDataPrm.getkTgSpGrInfo_kRcvTpc();
        boolean match = false;

        List<AiaccLibHierarchyPrm> topicList = this.getValue();

        // Kind 1 adds a hierarchy: set_src_hierarchy is called only if no stored topic's slash
        // form equals the received hierarchy, so a topic already in the group list is not set
        // again.
        if(tgSpGrInfoDataPrm.getkTgSpGrInfo_nKind() == 1 )
        {
            for (AiaccLibHierarchyPrm aHierarchy : topicList) {
                if (aHierarchy.getAkHierarchyWithSlash().equals(kHierarchy)) {
                    match = true;
                    break;
                }
            }

            if (!match) {
                AiacclibModule libModule = AiacclibModule.getInstance();
                libModule.set_src_hierarchy(clientId, kHierarchy);
            }
        }
        else if(tgSpGrInfoDataPrm.getkTgSpGrInfo_nKind() == 2)
        {
            for (AiaccLibHierarchyPrm aHierarchy : topicList) {
                if (aHierarchy.getAkHierarchyWithSlash().equals(kHierarchy)) {
                    AiacclibModule libModule = AiacclibModule.getInstance();
                    libModule.unset_src_hierarchy(clientId, kHierarchy);
                    break;
                }
            }
        }
        else {
            Logger.logVerbose(TAG, "setTgSpGrInfoNfyData() unKnown kind( " + tgSpGrInfoDataPrm.getkTgSpGrInfo_nKind() + " )");
        }
        Logger.logVerbose(TAG, "setTgSpGrInfoNfyData()  ----END");
    }

    public List<AiaccLibHierarchyPrm> getValue() {
        String jsonTpc = (String) AppPrefs.getInstance().getValue("clientgroup_topic", "");
        Gson gson = new Gson();
        // Gson returns null for an empty string, which is what a fresh preference yields, so the
        // fallback below turns that into an empty list.
        mTopics = gson.fromJson(jsonTpc, new TypeToken<Collection<AiaccLibHierarchyPrm>>(){}.getType());

        if(null == mTopics) {
            mTopics = new ArrayList<>();
        }

        return mTopics;
    }

    public void setValue(List<AiaccLibHierarchyPrm> topicList) {
        mTopics = topicList;
        Gson gson = new Gson();
        // The whole list is serialised, so a later getValue returns exactly what was stored here.
        String json = gson.toJson(mTopics);
        AppPrefs.getInstance().setValue2("clientgroup_topic", json);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
