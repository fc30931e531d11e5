/*
 * Renders history entries as list rows and reuses views through a holder cached in each row's tag.
 * Each bind resets the row to a default look, then adjusts it by entry kind. HIST_INCOMING and
 * HIST_UNANSWERED rows hide the protect label, EMPTY and ERROR rows stretch the first line across
 * the row and hide other texts, and every other kind is treated as a recording with a file-type
 * icon and a checkbox. The checkbox state then picks the row background, and the four texts are
 * filled in.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Resource 0 is passed to ArrayAdapter because getView inflates its own layout.
 */
public class HistoryListAdapter extends ArrayAdapter<HistoryItem> {

    public HistoryListAdapter(Context context,
                              List<HistoryItem> items) {
        super(context,
                0,
                items);
        inflater = LayoutInflater.from(context);
    }

    // ViewHolder pattern
    static class HistoryViewHolder {

        TextView     termName;
        TextView     buildingName;
        TextView     dateText;
        TextView     protectText;
        ImageView    recordIcon;
        CheckBox     checkBox;
        LinearLayout checkBoxLayout;
        LinearLayout arrowLayout;
        /**
         * The first line's layout params as inflated. They are restored on each bind because EMPTY
         * and ERROR rows replace them.
         */
        ViewGroup.LayoutParams termNameParams;
    }

    /** LayoutInflater instance */
    private final LayoutInflater inflater;

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        HistoryViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            // Inflate the row layout
            rowView = inflater.inflate(R.layout.listdisplay_list_item,
                    null);
            // Create holder and cache reference to child views
            holder = new HistoryViewHolder();
            holder.termName = rowView.findViewById(R.id.txt_lst_termNm);
            holder.buildingName = rowView.findViewById(R.id.txt_lst_bldNm);
            holder.dateText = rowView.findViewById(R.id.txt_lst_date);
            holder.protectText = rowView.findViewById(R.id.txt_lst_protect);
            holder.recordIcon = rowView.findViewById(R.id.img_recKind);
            holder.checkBox = rowView.findViewById(R.id.checkBox);
            holder.checkBoxLayout = rowView.findViewById(R.id.linear_chkbox);
            holder.arrowLayout = rowView.findViewById(R.id.linear_arrow);
            // Captured once per inflated row, before any kind has changed them, so they hold the
            // layout's original params.
            holder.termNameParams = holder.termName.getLayoutParams();
            rowView.setTag(holder);
        }
        else {
            // Reuse the cached holder of the recycled view
            holder = (HistoryViewHolder)rowView.getTag();
        }

        // The arrow is hidden on every row regardless of kind.
        holder.arrowLayout.setVisibility(View.INVISIBLE);

        // ArrayAdapter serves items from the list given to the constructor.
        HistoryItem writingItem = getItem(position);
        HistoryItem.HistoryItemType kind = writingItem.getKind();
        // The icon is hidden by default. Only recording rows make it visible again. A recycled
        // row first gets back the texts, term layout and check that EMPTY, ERROR and recording rows
        // change.
        holder.recordIcon.setVisibility(View.INVISIBLE);
        holder.buildingName.setVisibility(View.VISIBLE);
        holder.dateText.setVisibility(View.VISIBLE);
        holder.protectText.setVisibility(View.VISIBLE);
        holder.termName.setLayoutParams(holder.termNameParams);
        holder.checkBox.setChecked(false);
        if (kind == HistoryItem.HistoryItemType.HIST_INCOMING
                || kind == HistoryItem.HistoryItemType.HIST_UNANSWERED) {
            holder.protectText.setVisibility(View.INVISIBLE);
        }
        else if (kind == HistoryItem.HistoryItemType.EMPTY) {
            // An EMPTY row keeps only the first line, enlarged to fill the row through new params.
            // GONE also removes the other texts from the layout.
            holder.buildingName.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            holder.protectText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            holder.termName.setLayoutParams(param);
        }
        else if (kind == HistoryItem.HistoryItemType.ERROR) {
            // An ERROR row hides building and date but keeps the protect label visible.
            holder.buildingName.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            holder.termName.setLayoutParams(param);
        }
        else {
            // recording
            boolean isSelected = writingItem.isSelected();
            // Audio-only recordings get the sound-only icon, and every other file type gets the
            // general recording icon.
            if (writingItem.getFileType() == PlaylistItem.FileType.FILE_AUDIO_ONLY) {
                holder.recordIcon.setImageResource(R.drawable.app_history_icon_existrecsoundonly);
                holder.recordIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.recordIcon.setImageResource(R.drawable.app_history_icon_existrec);
                holder.recordIcon.setVisibility(View.VISIBLE);
            }
            holder.checkBox.setChecked(writingItem.isChecked());
            // INVISIBLE keeps the column's space, so the row layout does not shift between
            // selected and unselected items.
            holder.checkBoxLayout.setVisibility(isSelected ? View.VISIBLE
                    : View.INVISIBLE);
        }
        // The background comes from the checkbox state, which only recording rows can set.
        if (holder.checkBox.isChecked()) {

            rowView.setBackgroundResource(R.drawable.list_material_checked_back);
        }
        else {
            rowView.setBackgroundResource(R.drawable.list_material_unchecked_back);
        }
        // All four texts are set for every kind, including views hidden above.
        holder.termName.setText(writingItem.getFirstLine());
        holder.buildingName.setText(writingItem.getSecondLine());
        holder.dateText.setText(writingItem.getFormattedDate());
        holder.protectText.setText(writingItem.getProtectLabel());
        return rowView;
    }

}
