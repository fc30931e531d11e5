/*
 * Feeds a list view with devices from an AiaccLibSpInfoPrm list, one row per device. Each row uses
 * the given layout to show the first entry of the device's name list and a localized connected or
 * unconnected label. The list is held by reference, not copied, so the owner's changes appear once
 * the adapter is notified.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.ixtevan.aiacclibdef.AiaccLibSpInfoPrm;
import jp.co.ixtevan.util.LocaleHelper;

/**
 * デバイス一覧 リストアダプタ.
 *
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * 親のContext
     */
    private Context               context;
    /**
     * インフレータ
     */
    private LayoutInflater        inflater;
    /**
     * レイアウトID
     */
    private int                   layoutResource;
    /**
     * リストアイテム一覧
     */
    private List<AiaccLibSpInfoPrm> devices;

    /**
     *
     * @param context
     *            親のContext
     * @param layoutResource
     *            レイアウトID
     * @param devices
     *            リストアイテム一覧
     */
    public DeviceListAdapter(Context context,
                             int layoutResource,
                             List<AiaccLibSpInfoPrm> devices) {
        this.layoutResource = layoutResource;
        this.devices = devices;
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public AiaccLibSpInfoPrm getItem(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the device's getkTermNo string parsed as a base-10 long. A non-numeric
        // value makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(devices.get(position)
                .getkTermNo(), 10).longValue();
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        // Recycled rows are reused as they are. Both text fields are set again below, so no stale
        // text remains.
        if (convertView == null) {
            // Inflate the row layout
            convertView = inflater.inflate(layoutResource,
                    null);
        }

        AiaccLibSpInfoPrm device = devices.get(position);
        TextView deviceName = convertView.findViewById(R.id.deviceName);
        TextView isConnect = convertView.findViewById(R.id.isConnect);
        // Only element 0 of the name list is used, so the list needs at least one entry.
        deviceName.setText((CharSequence) device.getPkTermNmS().get(0));
        // Any non-zero getUsRegSts value counts as connected. Only 0 shows the unconnected label.
        isConnect
                .setText(device.getUsRegSts() != 0 ? LocaleHelper
                        .getLocalizedString(context,R.string.label_status_connected) : LocaleHelper
                        .getLocalizedString(context,R.string.label_status_unconnected));
        return convertView;
    }

}
