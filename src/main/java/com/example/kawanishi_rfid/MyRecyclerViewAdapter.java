/*
 * Fills a RecyclerView from a list of DataItem rows, with displayType choosing both the row layout
 * and how rows are bound. The tag types show one row per item. Every other type counts an extra
 * row at position 0, and for the detail, IsSearch and IsCsvScan types onBindViewHolder fills that
 * row as a column header, so data row n reads item n - 1. Data rows get fixed column colours;
 * statusFlag 1, 2 or 9 replaces them with a white, orange or dark grey row background and
 * transparent cells. The caller's list is kept, and updateData rewrites it in place.
 */
package com.example.kawanishi_rfid;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in, so when updateData clears and refills it, the
     * caller's list changes too.
     */
    private List<DataItem> dataList;
    /**
     * Compared by exact string in all three callbacks. It is fixed at construction and must not be
     * null, because equals is called on it.
     */
    private String displayType;

    public MyRecyclerViewAdapter(List<DataItem> dataList,String displayType) {
        this.dataList = dataList;
        this.displayType = displayType;
    }
    /**
     * viewType is ignored and the layout depends only on displayType. Header and data rows share
     * one layout and differ only in how they are bound.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Each call inflates a fresh row from parent's context with attachToRoot false, leaving
        // attachment to the RecyclerView.
        if (displayType.equals("IsTagLink") || displayType.equals("IsTagList")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_tag_view, parent, false);
        } else if(displayType.equals("detail")) {
            // 詳細ページ用のレイアウトを適用
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_detailview, parent, false);
        } else if(displayType.equals("IsSearch") || displayType.equals("CsvScan")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item_view, parent, false);
        } else {
            // Any other type, including IsCsvScan, gets the same item layout as IsSearch.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item_view, parent, false);
        }
        return new ViewHolder(view);
    }


    /**
     * The branches below cover IsTagLink, IsTagList, detail, IsSearch and IsCsvScan. For any other
     * displayType the row is inflated but never filled.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // displayType が "IsCsvScan" で dataList が空の場合は何も処理しない
        if (displayType.equals("IsCsvScan") && (dataList == null || dataList.isEmpty())) {
            // With IsCsvScan and no data, getItemCount still returns 1. The header row exists but
            // keeps only what the layout itself shows.
            return;
        }

        // IsTagLink、IsTagListボタン用のデータ処理
        if (displayType.equals("IsTagLink") || displayType.equals("IsTagList")) {
            // These types have no header row, so position indexes dataList directly.
            if (dataList != null && dataList.size() > 0) {
                // 表示するデータを取得
                DataItem item = dataList.get(position);
                holder.entryNumberTextView.setText(item.getEntryNumber());
                holder.rfidTextView.setText(item.getRfid());
            }
        } else if(displayType.equals("detail")) {

            // Position 0 is the header. The list size is not checked first, so the header is
            // filled even when dataList is empty.
            if (position == 0) {
                // 詳細ページのヘッダ処理
                holder.detail1.setText("項目1");
                holder.detail2.setText("項目2");
                holder.detail3.setText("入庫番号");
                holder.detail4.setText("項目3");
                holder.detail5.setText("項目4");
                holder.detail6.setText("項目5");
                holder.detail1.setBackgroundColor(Color.parseColor("#FFCCBC"));
                holder.detail2.setBackgroundColor(Color.parseColor("#E6EE9C"));
                holder.detail3.setBackgroundColor(Color.parseColor("#90CAF9"));
                holder.detail4.setBackgroundColor(Color.parseColor("#FBE9E7"));
                holder.detail5.setBackgroundColor(Color.parseColor("#F0F4C3"));
                holder.detail6.setBackgroundColor(Color.parseColor("#BBDEFB"));
                holder.headerLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
            } else {
                // 詳細ページの項目処理
                if (dataList != null && dataList.size() > 0) {
                    // Steps past the header. With 3 items getItemCount is 4, and positions 1 to 3
                    // read items 0 to 2.
                    DataItem item = dataList.get(position -1);
                    // statusFlag を取得
                    String statusFlag = item.getStatusFlag();
                    holder.detail1.setText(item.getItem1());
                    holder.detail2.setText(item.getItem2());
                    holder.detail3.setText(item.getEntryNumber());
                    holder.detail4.setText(item.getItem4());
                    holder.detail5.setText(item.getItem5());
                    holder.detail6.setText(item.getItem6());
                    // Colours are reset on every bind because holders are recycled. Without the
                    // reset, a row would keep the status colours of the item it showed before.
                    holder.detail1.setBackgroundColor(Color.parseColor("#FFCCBC"));
                    holder.detail2.setBackgroundColor(Color.parseColor("#E6EE9C"));
                    holder.detail3.setBackgroundColor(Color.parseColor("#90CAF9"));
                    holder.detail4.setBackgroundColor(Color.parseColor("#FBE9E7"));
                    holder.detail5.setBackgroundColor(Color.parseColor("#F0F4C3"));
                    holder.detail6.setBackgroundColor(Color.parseColor("#BBDEFB"));
                    holder.headerLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));

                    // statusFlag must not be null. Flags other than 1, 2 and 9 keep the column
                    // colours on the plain row background.
                    if (statusFlag.equals("1")) {
                        // statusFlagが"1"の場合の処理
                        holder.headerLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.white));
                        // Clearing the cell colours lets the row background set just above show
                        // across the whole row.
                        holder.detail1.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail2.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail3.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail4.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail5.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail6.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                    } else if (statusFlag.equals("2")) {
                        // statusFlagが"2"の場合の処理
                        holder.headerLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.holo_orange_light));
                        holder.detail1.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail2.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail3.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail4.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail5.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail6.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                    } else if (statusFlag.equals("9")) {
                        // statusFlagが"9"の場合の処理
                        holder.headerLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray));
                        holder.detail1.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail2.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail3.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail4.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail5.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.detail6.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                    }
                }
            }
        } else if(displayType.equals("IsSearch") || displayType.equals("IsCsvScan")) {
            // Header row for the list types: three columns in the same colours as the data cells
            // beneath it.
            if (position == 0) {
                holder.entryNumberTextView.setText("入庫番号");
                holder.itemNameTextView.setText("項目1");
                holder.applyDetailTextView.setText("項目2");
                holder.entryNumberTextView.setBackgroundColor(Color.parseColor("#90CAF9"));
                holder.itemNameTextView.setBackgroundColor(Color.parseColor("#FFCCBC"));
                holder.applyDetailTextView.setBackgroundColor(Color.parseColor("#E6EE9C"));
                holder.dataLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));

            } else if (position != 0) {
                if (dataList != null && dataList.size() > 0) {

                    // Same one-row offset as the detail type: position 1 reads item 0.
                    DataItem item = dataList.get(position -1);

                    // statusFlag を取得
                    String statusFlag = item.getStatusFlag();
                    holder.entryNumberTextView.setText(item.getEntryNumber());
                    holder.itemNameTextView.setText(item.getItem1());
                    holder.applyDetailTextView.setText(item.getItem2());
                    holder.entryNumberTextView.setBackgroundColor(Color.parseColor("#90CAF9"));
                    holder.itemNameTextView.setBackgroundColor(Color.parseColor("#FFCCBC"));
                    holder.applyDetailTextView.setBackgroundColor(Color.parseColor("#E6EE9C"));
                    // Reset before the flag checks, for the same recycling reason as in the detail
                    // branch.
                    holder.dataLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));

                    // The same three flags as the detail view, applied here to dataLayout and the
                    // three list cells. statusFlag is used without a null check.
                    if (statusFlag.equals("1")) {
                        holder.dataLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.white));
                        holder.itemNameTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.applyDetailTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.entryNumberTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                    } else if (statusFlag.equals("2")) {
                        // statusFlagが"2"の場合の処理
                        holder.dataLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.holo_orange_light));
                        holder.itemNameTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.applyDetailTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.entryNumberTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                    } else if (statusFlag.equals("9")) {
                        // statusFlagが"9"の場合の処理
                        holder.dataLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray));
                        holder.itemNameTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.applyDetailTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                        holder.entryNumberTextView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
                    }
                }
            }
        }
    }
    /**
     * Does not notify the RecyclerView, so the caller must call a notify method afterwards for the
     * rows to change. Passing dataList itself leaves it empty, because clear runs before addAll.
     */
    public void updateData(List<DataItem> newData) {
        dataList.clear();
        dataList.addAll(newData);
    }
    /**
     * For example, 5 items give 5 rows for IsTagLink and 6 for IsSearch. dataList must not be null
     * here, since size is called on it directly.
     */
    @Override
    public int getItemCount() {
        // IsTagLinkまたはIsTagListの場合は +1 を付けない
        if (displayType.equals("IsTagLink") || displayType.equals("IsTagList")) {
            return dataList.size();
        } else {
            // それ以外の場合はヘッダ行の分 +1 を付ける
            return dataList.size() + 1;
        }
    }

    /**
     * Holds every view id that any of the row layouts may use. findViewById returns null for an id
     * the inflated layout lacks, so which fields are set depends on displayType, and each bind
     * branch uses only the fields of its own layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout dataLayout;
        LinearLayout headerLayout;
        TextView entryNumberTextView;
        TextView rfidTextView;
        TextView itemNameTextView;
        TextView applyDetailTextView;

        TextView detail1, detail2, detail3, detail4, detail5, detail6;

        /**
         * Looks up every id once per inflated row, so binding does not search the view tree again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            // 各レイアウト用のフィールドを初期化
            dataLayout = itemView.findViewById(R.id.dataLayout);
            headerLayout = itemView.findViewById(R.id.headerLayout);
            entryNumberTextView = itemView.findViewById(R.id.entryNumberTextView);
            rfidTextView = itemView.findViewById(R.id.rfidTextView);

            itemNameTextView = itemView.findViewById(R.id.itemNameTextView);
            applyDetailTextView = itemView.findViewById(R.id.applyDetailTextView);

            detail1 = itemView.findViewById(R.id.detail1);
            detail2 = itemView.findViewById(R.id.detail2);
            detail3 = itemView.findViewById(R.id.detail3);
            detail4 = itemView.findViewById(R.id.detail4);
            detail5 = itemView.findViewById(R.id.detail5);
            detail6 = itemView.findViewById(R.id.detail6);
        }
    }
}
