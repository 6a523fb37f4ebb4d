/*
 * A row layout that handles its own taps: on finger lift it reads the row's entry number from a
 * child TextView and acts on the list state held in static fields of ListViewActivity, choosing
 * the action from ListViewActivity.buttonType. In "IsTagLink" mode it offers a dialog to delete
 * the entry from the AllTagList table and from dataList. In "IsSearch" and "detail" modes it flips
 * the matching item's status flag between "1" and "2", then sets light_flg to whether any item is
 * "2". Changes are followed by adapter.notifyDataSetChanged so the list redraws.
 */
package com.example.kawanishi_rfid;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

/**
<p>このクラスはリストビュー用のクラスです。<p>
 */
public class CustomTableLayout extends LinearLayout implements View.OnTouchListener {
    public static ListViewActivity activity;
    Context context = null;
    /**
     * Reset to false at the start of each handled tap and set to true whenever that tap changes
     * data or light_flg.
     */
    private boolean			updateFlg = false;				/** 更新フラグ */

    /**
     * コンストラクタ
     */
    public CustomTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The row listens to itself, so a tap anywhere inside it reaches onTouch.
        setOnTouchListener(this);
    }


    /**
     * タッチ処理実装用関数
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();

        switch (action) {
            // Acting only on ACTION_UP runs handleTouch once per tap, not again for the down and
            // move events.
            case MotionEvent.ACTION_UP:
                handleTouch(v, event);
                break;
            default:
                break;
        }

        // Every event is consumed, including ACTION_DOWN; if the down event were not consumed, the
        // rest of the gesture, and so ACTION_UP, would not be delivered here.
        return true;
    }

    /**
<p>タッチされた行の処理を行う関数
     IsTagLinkでは削除確認を表示し、IsSearch・detailではステータスフラグ（1と2）を切り替えます。<p>
     */
    private void handleTouch(View view,MotionEvent event) {
        updateFlg = false;

        // The entry number sits in a different child view per mode; for any other buttonType it
        // stays null and the tap does nothing.
        TextView entryNumber= null;
        if(ListViewActivity.buttonType.equals("IsSearch")||
                ListViewActivity.buttonType.equals( "IsSearch")||
                ListViewActivity.buttonType.equals("IsTagLink")){
            entryNumber = findViewById(R.id.entryNumberTextView);
        }else if(ListViewActivity.buttonType.equals("detail")){
            entryNumber = findViewById(R.id.detail3);

        }

        if(entryNumber!=null) {
            String entryNumberText = entryNumber.getText().toString();
            if (ListViewActivity.buttonType.equals("IsTagLink")) {
                // The delete dialog is offered only when the entry still exists in the AllTagList
                // table.
                if (MainActivity.dbHelper.existsInAllTagList(entryNumberText)) {
                    new AlertDialog.Builder(context).setTitle("削除確認").setMessage("このデータを削除しますか？").setPositiveButton("はい", (dialog, which) -> {
                        // 「はい」ボタンが選択された時の処理
                        MainActivity.dbHelper.deleteAllTagListData(entryNumberText);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the list is being walked.
                        Iterator<DataItem> iterator = ListViewActivity.dataList.iterator();

                        // イテレータを使って要素を削除します
                        while (iterator.hasNext()) {
                            DataItem item = iterator.next();
                            if (item.getEntryNumber().equals(entryNumberText)) {
                                iterator.remove(); // 条件を満たす要素を削除します
                                break; // 最初に削除した後は終了します（同じentryNumberが存在しない場合）
                            }
                        }


                        ListViewActivity.adapter.notifyDataSetChanged();
                    }).setNegativeButton("いいえ", (dialog, which) -> {
                        // 「いいえ」ボタンが選択された時の処理
                        // 何もせずにダイアログを閉じる
                        dialog.dismiss();
                    }).show();
                    updateFlg = true;
                    ListViewActivity.adapter.notifyDataSetChanged();
                }
            }

            if (ListViewActivity.buttonType.equals("IsSearch") || ListViewActivity.buttonType.equals("detail")) {
                for (DataItem item : ListViewActivity.dataList) {
                    // Toggles the first item whose entry number matches: "1" becomes "2" and "2"
                    // becomes "1"; any other flag value is left as is. For example, tapping a "1"
                    // row twice returns it to "1".
                    if (item.getEntryNumber().equals(entryNumberText) && item.getStatusFlag().equals("1")) {
                        item.setStatusFlag("2");
                        ListViewActivity.lightListCreate();
                        updateFlg = true;
                        ListViewActivity.adapter.notifyDataSetChanged();
                        break;
                    } else if (item.getEntryNumber().equals(entryNumberText) && item.getStatusFlag().equals("2")) {
                        item.setStatusFlag("1");
                        ListViewActivity.lightListCreate();
                        updateFlg = true;
                        ListViewActivity.adapter.notifyDataSetChanged();
                        break;
                    }
                }

                // The whole list is scanned again, so light_flg reflects all rows, not just the
                // tapped one. If the only "2" row was just switched back to "1", nothing is found
                // and light_flg goes from true to false.
                boolean statusFlagFound = false;
                for (DataItem item : ListViewActivity.dataList) {
                    if (item.getStatusFlag().equals("2")) {
                        statusFlagFound = true;
                        break;
                    }
                }

                if (statusFlagFound) {
                    // The adapter is refreshed here only when light_flg actually changes.
                    if (!ListViewActivity.light_flg) {

                        ListViewActivity.light_flg = true;
                        updateFlg = true;
                        ListViewActivity.adapter.notifyDataSetChanged();
                    }
                } else {
                    if (ListViewActivity.light_flg) {

                        ListViewActivity.light_flg = false;
                        updateFlg = true;
                        ListViewActivity.adapter.notifyDataSetChanged();
                    }
                }
            }


        }

    }
}
