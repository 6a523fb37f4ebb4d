/*
 * Shows work and tag entries from the database in a RecyclerView and updates their status as the
 * RFID scanner reports tag IDs. onCreate reads the button type from the intent, sets up the
 * scanner when one is connected, and starts a background load into the static dataList that backs
 * the adapter. Each trigger press sets the scanner's trigger mode and opens a read. Scanned IDs
 * are posted to the main thread and matched in readData, which moves status 0 to 1, or 2 to 9 once
 * end-of-work is on, and then re-sorts the list. While light mode and the trigger are both on, a
 * timer lights each status-2 tag in turn through tu03.
 */
package com.example.kawanishi_rfid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellerix.scannersdk.Common.CommException;
import com.mellerix.scannersdk.Common.CommKeyStatusChangedEvent;
import com.mellerix.scannersdk.Common.CommManager;
import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Dto.RFIDScannerSettings;
import com.mellerix.scannersdk.Listener.RFIDDataDelegate;
import com.mellerix.scannersdk.Listener.ScannerAcceptStatusListener;
import com.mellerix.scannersdk.Listener.ScannerKeyStatusListener;
import com.mellerix.scannersdk.Listener.ScannerStatusListener;
import com.mellerix.scannersdk.RFID.RFIDData;
import com.mellerix.scannersdk.RFID.RFIDDataReceivedEvent;
import com.mellerix.scannersdk.RFID.RFIDException;

import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the scanner's data delegate and key listener; the accept-status callback claims a
 * newly found scanner.
 */
public class ListViewActivity extends BaseActivity implements RFIDDataDelegate, ScannerStatusListener, ScannerAcceptStatusListener, ScannerKeyStatusListener{
	
	private RecyclerView recyclerView;
    /**
     * Rebuilt over the same dataList whenever the detail button switches view mode, because the
     * adapter takes buttonType when it is built.
     */
    public static MyRecyclerViewAdapter adapter;	
	/**
	 * Created once in onCreate and then cleared and refilled in place, so the adapter keeps seeing
	 * the same list object.
	 */
	public static List<DataItem> dataList;
	/**
	 * Comes from the BUTTON_TYPE extra; the code checks it for IsSearch, IsCsvScan, IsLogSetting,
	 * IsTagLink, IsTagList and detail.
	 */
	public static String buttonType;
	 /**
	  * When false, every read open and close is skipped.
	  */
	 public static boolean scannerConnectedOnCreate = false; 
	private MainActivity mainActivity;
	private Tu03Controll tu03;

	private Handler handler = new Handler();

	private ReadAction nextReadAction = ReadAction.START;
	ArrayList<Short> array_rssi = new ArrayList<Short>();

	private Handler messageHandler = new Handler();
	/**
	 * Toggled by the Endwork button; it chooses between the 0→1 and 2→9 status steps in readData
	 * and between short and long read power in setTrrigerMode.
	 */
	private boolean isWorkEnd = false;
	
	public static boolean light_flg = false;
	boolean useCache = false;
	
	/**
	 * Volatile because the key listener writes it and the timer thread reads it.
	 */
	private volatile boolean trriger_flg = false;
	/**
	 * Non-null only while lighting runs; lighton and the timer task both guard it with the
	 * activity's monitor.
	 */
	private Timer timer= null;
	/**
	 * Index of the next ID in uii to light; it wraps to 0 after each full pass and is reset when
	 * the trigger is released.
	 */
	private int cnt = 0;
	private boolean lightendflg = true;
	private SharedPreferences sharedPreferences;
	
    public LogManager logManager;
	private String logFileName;
	
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	
	private String data = "";
	private float readPowerLevel = 0;
	
	public static RFIDScannerSettings rfidSettings;
	/**
	 * Holds the IDs of status-2 items and is rebuilt by lightListCreate; onCreate's last step
	 * makes it non-null, which the length check in readData relies on.
	 */
	static String[] uii = null;
	
	Context context = this;
	
	/**
	 * toResourceString maps each constant to its string resource; the final throw is only there
	 * because the switch has no default return.
	 */
	private enum ReadAction {
		START,
		STOP;

		String toResourceString(Resources r) {
			switch (this) {
				case START: return r.getText(R.string.start).toString();
				case STOP: return r.getText(R.string.stop).toString();
			}
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Claims the scanner and stops accepting new ones, then stores it as the connected scanner. A
	 * failed claim is only printed, and the second block still runs.
	 */
	@Override
	public void OnScannerAppeared(CommScanner scanner) {

		try {
			scanner.claim();
			CommManager.endAccept();
			CommManager.removeAcceptStatusListener(this);
		} catch (CommException e) {
			e.printStackTrace();
		} 

		try {
			// TU-03 接続開始

			super.setConnectedCommScanner(scanner);
			commScanner = getCommScanner();

			commScanner.getBTLocalName();

			runOnUiThread(() -> {
			});

			if (commScanner.getVersion().contains("Ver. ")) {
				final String verSP1 = commScanner.getVersion().replaceAll("Ver. ", "");

				// Version text such as "Ver. 1.01" becomes "1.01". Because
				// "1.02".compareTo("1.01") > 0, the message is shown. The comparison works on
				// characters, so "1.10" compares above "1.02" and shows nothing.
				Thread t = new Thread(() -> {

					// SP1のインストール必要
					String txt = String.format(getString(R.string.E_MSG_VERSION_SP1), verSP1);
					// SP1のバージョン確認
					if ("1.02".compareTo(verSP1) >= 0) {
						runOnUiThread(() -> super.showMessage(txt));
					}
				});
				t.start();
			}
		} catch (Exception e) {
			// アプリ上エラー無視
		}
	}

	@Override
	public void onRFIDDataReceived(CommScanner scanner, RFIDDataReceivedEvent rfidDataReceivedEvent) {
		// The SDK may call back off the main thread. This handler was built on the thread that
		// constructed the activity, so readData, dataList and the adapter are all touched on the
		// main thread.
		handler.post(() -> readData(rfidDataReceivedEvent));
		
	}

	/**
	 * Closes the scanner's read before matching, so more data needs a new read from the trigger
	 * handler or startSearchTag. After matching, it starts lighting if the flags allow.
	 */
	public void readData(RFIDDataReceivedEvent rfidDataReceivedEvent){
		// リーダー停止
		stopReadAction();
		
		// Each entry in the event is matched on its own: data is its hex UII and readPowerLevel
		// its RSSI.
		for(int i = 0;i < rfidDataReceivedEvent.getRFIDData().size(); i++) {
			data = "";
			readPowerLevel = 0;
			RFIDData dt = rfidDataReceivedEvent.getRFIDData().get(i);
			// Two uppercase hex digits per byte, so bytes {0x0A, 0xFF} give "0AFF". A tag matches
			// only if its stored rfid uses the same form.
			data += bytesToHexString(dt.getUII());
			readPowerLevel += dt.getRSSI();
			// 検索完了処理時
			if (isWorkEnd) {
				// リストをループする
				for (DataItem item : dataList) {
					// tagIDが一致したとき
					String tagID = item.getRfid();
					
					// タグIDがnullまたは空文字列ならスキップ
	                if (tagID == null || tagID.isEmpty()){
	                	continue;
	                }
					
					if (tagID.equals(data)) {
						
						// Only a status-2 item moves to 9. The change is written to the database
						// and the lighting list is rebuilt. If several items share a tag ID, one
						// read entry updates just the first status-2 item in sorted order.
						if (item.getStatusFlag().equals("2")) {
							// 見つけた作業ナンバーを取得
							String workEntryNumber = item.getEntryNumber();
							// データベースを更新
							MainActivity.dbHelper.updateStatusFlag(workEntryNumber, "9");
							item.setStatusFlag("9");
							// The break right after the sort must stay: ArrayList.sort raises the
							// list's modification count, so carrying on with this for-each would
							// throw ConcurrentModificationException.
							sortDataList(dataList);
							// 点灯リスト再作成
							lightListCreate();
							// forループを修了
							break;
						}
					}
				}
			}
			// 書き込み時
			if (!isWorkEnd) {
				// リストをループする
				for (DataItem item : dataList) {
				    // tagIDが一致したとき
				    String tagID = item.getRfid();

				    // タグIDがnullまたは空文字列ならスキップ
				    if (tagID == null || tagID.isEmpty()){
				    	continue;
				    }
				    if (tagID.equals(data)) {
				    	// ステータスが未読込みだったらループから抜ける
						if (item.getStatusFlag().equals("0")) {
							// A status-0 item becomes 1 with its RSSI kept as a float string, so
							// RSSI -55 is stored as "-55.0". This branch changes only the
							// in-memory item, not the database.
							item.setStatusFlag("1");
							item.setPowerLevel(String.valueOf(readPowerLevel));
							// As at the earlier sort, the break that follows keeps the for-each
							// from going on after the list has changed.
							sortDataList(dataList);
							break;
						}
				    }
				}
			}
		
		};

		// Lighting starts only when light mode is on, the trigger is held, no lighton call is in
		// progress and at least one status-2 ID exists.
		if ((ListViewActivity.light_flg)) {
				if ((trriger_flg) && (lightendflg)) {
					if (uii.length != 0) {
					lightendflg = false;
					lighton(uii);
					lightendflg = true;
					}
				}
			}
	}
	
	/**
	 * Keeps dataList's current sorted order. For example, items A, B and C with statuses 2, 1 and
	 * 2 give uii = {A, C}. A timer that is already running keeps the array it was given; the new
	 * one is used the next time lighton makes a timer.
	 */
	public static void lightListCreate(){
		// 点灯用タグIDリスト
		List<String> uiiList = new ArrayList<>();
		for (DataItem item : dataList) {
        	// 対象タグIDを取得
            String tagID = item.getRfid();
            // タグIDがnullまたは空文字列ならスキップ
            if (tagID != null && !tagID.isEmpty()){
            	// ステータスが2の場合
            	if (item.getStatusFlag().equals("2")) {
            		// リストに追加
                    uiiList.add(item.getRfid());
                }
            }
        }
		uii = uiiList.toArray(new String[0]);
	}

	/**
	 * Synchronized on the same monitor the task uses when it cancels, so creating and clearing the
	 * timer cannot interleave.
	 */
	private synchronized void lighton(final String[] uii) {
		
		if(timer == null) {
			timer= new Timer();
		} else {
			return; // lighting already runs, and its task repeats by itself
		}
		
		// Starts now and fires every 1000 ms, lighting one tag ID per tick. cnt wraps to 0 after
		// the last ID. If the trigger is released by then, the timer is cancelled and set to null
		// so the next call makes a new one; while it is held, the same task goes on. Any
		// exception, including an index past the array, is swallowed.
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
    		public void run() {
				try {
					tu03.light(uii[cnt]);					    
					cnt++;
					
					if (cnt >= uii.length) {
						cnt = 0;
						
						if(!trriger_flg) {
							synchronized (ListViewActivity.this) {
								if(timer != null) {
									timer.cancel();
									timer = null;
								}
							}
						}
					}
				}catch(Exception e) {
					
				}
				
			}
		}, 0, 1000);
	}
	
	/**
	 * Clears the RSSI list and, only when a scanner was connected at create time, opens a read on
	 * the UII bank from offset 0 with a length of 20. Failures are printed.
	 */
	private void startSearchTag() {
        String uii = "00000000";
        short Start_offset = 0;
        array_rssi.clear();
        if (scannerConnectedOnCreate) {
            try {
                RFIDScannerSettings.RFIDBank uiiType = RFIDScannerSettings.RFIDBank.UII;
                getCommScanner().getRFIDScanner().openRead(uiiType, Start_offset, (short) 20, stringToByte(uii));
            } catch (RFIDException e) {
                e.printStackTrace();
            }
        }

    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hexString = String.format("%02X", b);
            sb.append(hexString);
        }
        return sb.toString();
    }
	
	// 16進文字列をバイト配列に変換する
	private byte[] stringToByte(String str) {
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(str.substring(i * 2, (i + 1) * 2), 16);
        }
        return data;
    }

	/**
	 * Called at the start of readData, on both trigger edges and in onDestroy; errors from close
	 * are printed and then ignored.
	 */
	public void stopReadAction() {
		if (scannerConnectedOnCreate) {
			try {
				getCommScanner().getRFIDScanner().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startReadAction() {
		if (scannerConnectedOnCreate) {
			try {
				getCommScanner().getRFIDScanner().openInventory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	@Override
	public void onScannerKeyStatusChanged(CommScanner commScanner, CommKeyStatusChangedEvent commKeyStatusChangedEvent) {
	
		// トリガーキーの場合
		if(commKeyStatusChangedEvent.getKeyName() == CommConst.ScannerKeyName.TRIGGER) {
		
			// トリガーが離されたら
			if(commKeyStatusChangedEvent.getKeyStatus() == CommConst.ScannerKeyStatus.RELEASE) {
	
				// Clearing trriger_flg lets the timer task cancel itself at the end of its current
				// pass through uii.
				stopReadAction();
				trriger_flg = false;
				cnt = 0;
				
				// The list refresh and the new read run on the UI thread so the adapter is
				// notified there.
				runOnUiThread(() -> {
					// リストを更新
					adapter.notifyDataSetChanged();
					startSearchTag();
				});
	
			}else {
				// 点灯スイッチオンの場合点灯処理を行う
				if(light_flg){
					// In light mode a press closes any read, switches to continuous mode, opens a
					// new read and only then sets trriger_flg.
					stopReadAction();
					// トリガーモードのセット
					setTrrigerMode();
					startSearchTag();
					trriger_flg = true;
				}else {
					// トリガーモードのセット
					setTrrigerMode();
				}
				
	
			}
		}
	}

	// トリガーモードのセット
	private void setTrrigerMode(){
		
		// If getSettings throws, the error is printed and the previous static rfidSettings object
		// is checked instead.
		try {
			rfidSettings = getCommScanner().getRFIDScanner().getSettings();
		} catch (RFIDException e) {
			e.printStackTrace();
		}
		// 点灯モードがオンの場合
		if(light_flg){
			// 現在のトリガーモードがモーメンタリーの場合
			if(rfidSettings.scan.triggerMode == RFIDScannerSettings.Scan.TriggerMode.MOMENTARY) {
				// Settings are written back only when the mode must change: light on with
				// MOMENTARY becomes CONTINUOUS1, and light off with CONTINUOUS1 becomes MOMENTARY.
				// Read power is the short level after end-of-work and the long level otherwise.
				try {
					// 連続Aモードに変更する
					rfidSettings.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS1;
					// 検索完了時は短距離
					if (isWorkEnd) {
						rfidSettings.scan.powerLevelRead = MainActivity.shortPowerLevel;
					} else {
						rfidSettings.scan.powerLevelRead = MainActivity.longPowerLevel;
					}
					getCommScanner().getRFIDScanner().setSettings(rfidSettings);
					} catch (RFIDException e) {
					e.printStackTrace();
					}	
			}
		}else {
			// 現在のトリガーモードが連続Aの場合
			if(rfidSettings.scan.triggerMode == RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS1) {
			try {
				// モーメンタリーモードに変更する
				rfidSettings.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.MOMENTARY;
				// 検索完了時は短距離
				if (isWorkEnd) {
					rfidSettings.scan.powerLevelRead = MainActivity.shortPowerLevel;
				} else {
					rfidSettings.scan.powerLevelRead = MainActivity.longPowerLevel;
				}
				getCommScanner().getRFIDScanner().setSettings(rfidSettings);
				} catch (RFIDException e) {
				e.printStackTrace();
				}
			}
		}
	}

	/**
	 * doInBackground picks the source off the UI thread, and onPostExecute refills dataList on the
	 * UI thread.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, List<DataItem>> {

		private boolean useCache;

		public LoadDataTask(DatabaseHelper dbHelper, boolean useCache) {
			this.useCache = useCache;
		}

		@Override
		protected List<DataItem> doInBackground(Void... voids) {

			List<DataItem> list = new ArrayList<>();

				// The cache path copies dataList, because onPostExecute clears dataList before
				// addAll; handing over the same list would leave it empty.
				if (useCache){
					// dataListを使う
					list = new ArrayList<>(dataList);
				}else{
				// Tag screens load all tag rows, and search or detail loads the full work list.
				// Any other type, such as IsCsvScan, returns an empty list.
				if(ListViewActivity.buttonType.equals("IsTagLink") || ListViewActivity.buttonType.equals("IsTagList")){
					list = MainActivity.dbHelper.getAllTagListData();
				} else if(ListViewActivity.buttonType.equals("detail")){
					list = MainActivity.dbHelper.getWorkTagListFullData();
				} else if(ListViewActivity.buttonType.equals("IsSearch") || ListViewActivity.buttonType.equals("detail")){
					list = MainActivity.dbHelper.getWorkTagListFullData();
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<DataItem> result) {
			// データベースから取得したデータをdataListに追加
			dataList.clear();
			// 優先順位ソート
			sortDataList(result);
			// The result is sorted before it is added, so the adapter never shows unsorted rows.
			dataList.addAll(result);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		
        // Intentを取得しインテントから渡されたデータを取得
        Intent intent = getIntent();
        // Read before the listener setup, the switch and the adapter, which all depend on it.
        ListViewActivity.buttonType = intent.getStringExtra("BUTTON_TYPE");
        this.logFileName = intent.getStringExtra("LogFileName");
		
		logManager = LogManager.getInstance(this, sharedPreferences);
		CustomTableLayout.activity = this;

		scannerConnectedOnCreate = super.isCommScanner();
		if (!scannerConnectedOnCreate) {
			super.showMessage(getString(R.string.E_MSG_NO_CONNECTION));
		}
        // CSV取り込み・ログ設定・タグ紐付け画面以外のときにリスナを設定する
		if (!"IsCsvScan".equals(buttonType) && !"IsLogSetting".equals(buttonType) && !"IsTagLink".equals(buttonType)) {
			if (scannerConnectedOnCreate) {
			    try {
					getCommScanner().getRFIDScanner().setDataDelegate(this);
					commScanner.addKeyStatusListener(this);
					
			    } catch (Exception e) {
			    	super.showMessage(getString(R.string.E_MSG_COMMUNICATION));
			    }	
			}
				
			if (scannerConnectedOnCreate) {
				try {
					// On every screen that uses listeners, the scanner starts in momentary mode at
					// the long read power.
					rfidSettings = getCommScanner().getRFIDScanner().getSettings();
					// 指定距離に設定
					rfidSettings.scan.powerLevelRead = MainActivity.longPowerLevel;
					// トリガーモードをモーメンタリーに設定
					rfidSettings.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.MOMENTARY;
					getCommScanner().getRFIDScanner().setSettings(rfidSettings);
					
				} catch (RFIDException e) {
					e.printStackTrace();
				}
			}
		}
		sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		
		tu03 = new Tu03Controll();
		
		TextView subTitleText = findViewById(R.id.subTitleText);	
    	// メニューボタンの表示
        findViewById(R.id.MenuBack).setVisibility(View.VISIBLE);
		if (buttonType != null) {
            switch (buttonType) {
                // Search mode shows the detail and end-of-work buttons and opens a read right
                // away.
                case "IsSearch":
                    subTitleText.setText("荷物検索");
                    MainActivity.viewMode = "IsSearch";
                    findViewById(R.id.detail).setVisibility(View.VISIBLE);
                    findViewById(R.id.Endwork).setVisibility(View.VISIBLE);
                    startSearchTag();
                    break;

                case "IsCsvScan":
                    subTitleText.setText("CSV取り込み");
                    findViewById(R.id.CsvScan).setVisibility(View.VISIBLE);
                    break;

                case "IsLogSetting":
                    subTitleText.setText("ログ設定");
                    break;

                case "IsTagLink":
                    subTitleText.setText("タグ一覧");
                    findViewById(R.id.TabTagRead).setVisibility(View.VISIBLE);
                    findViewById(R.id.TabTagList).setVisibility(View.VISIBLE);
                    Button taglist = findViewById(R.id.TabTagList);
                    // On the tag list screen, its own tab button is disabled.
                    taglist.setEnabled(false);
                    break;
            }
        }
			
		recyclerView = findViewById(R.id.casarealRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
		        
        // Made after the switch; the load task starts only once the adapter holds this list.
        dataList = new ArrayList<>();
        adapter = new MyRecyclerViewAdapter(dataList, buttonType);
        recyclerView.setAdapter(adapter);
        
        // データベースヘルパーのインスタンスを取得
        MainActivity.dbHelper = new DatabaseHelper(this);
		// ロードタスク実行
		new LoadDataTask(MainActivity.dbHelper, useCache).execute(); 

    	Button tagread = findViewById(R.id.TabTagRead);
    	// Logs the press, opens TagReadActivity with the same log file name, and finishes this
    	// screen.
    	tagread.setOnClickListener(v -> {
			logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
				+ ", Button ID: " + getResources().getResourceEntryName(v.getId()),logFileName);
			Intent readintent = new Intent(this, TagReadActivity.class);
			readintent.putExtra("LogFileName", logFileName);
			startActivity(readintent);
			finish();
		});
		
		Button itemSwitching = findViewById(R.id.detail);
		// Toggles between view modes. From IsSearch a press sets both buttonType and viewMode to
		// detail, and the next press sets both back to IsSearch. useCache makes the reload just
		// copy and re-sort dataList.
		itemSwitching.setOnClickListener(v -> {
					ItemSwitching(v); // logs the press, since this listener replaces the layout's onClick
					useCache = true;
					ListViewActivity.buttonType = "detail";
					if (MainActivity.viewMode == "detail") {
						MainActivity.viewMode = "IsSearch";
						ListViewActivity.buttonType = "IsSearch";
					}else {
						MainActivity.viewMode = ListViewActivity.buttonType;
					}
					// アイテム変更で切り替え
					adapter = new MyRecyclerViewAdapter(dataList, buttonType);
					recyclerView.setAdapter(adapter);

					new LoadDataTask(MainActivity.dbHelper, useCache).execute(); 

			});
        
		Button endwork = findViewById(R.id.Endwork);
		// The background shows the state before the flip. Off to on sets drawable_green, and on to
		// off sets button_border.
		endwork.setOnClickListener(v -> {
					Endwork(v); // logs the press, since this listener replaces the layout's onClick
					Button endwork1 = findViewById(R.id.Endwork);
					if (isWorkEnd){
						endwork1.setBackground(ContextCompat.getDrawable(this, R.drawable.button_border));
					}else{
						endwork1.setBackground(ContextCompat.getDrawable(this, R.drawable.drawable_green));
					}
					isWorkEnd = !isWorkEnd;

			});
		
		Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
				if (!isDestroyed()) handler.postDelayed(this, 1000); // 1秒後に再実行（画面を閉じたら止める）
            }
        };
        handler.post(runnable);
		// Runs before the load task delivers, so uii starts empty but not null.
		lightListCreate();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any read and removes the key listener; the data delegate is cleared in MenuBack.
        stopReadAction();
        if(commScanner != null)
			commScanner.removeKeyStatusListener(this);
    }
	
	public void MenuBack(View view) {
    	// Detaches this activity from scanner data (if a scanner is held) before leaving. CLEAR_TOP
    	// returns to an existing MainActivity.
    	if(commScanner != null)
    		getCommScanner().getRFIDScanner().setDataDelegate(null);
    	// ログ用のファイル名を指定し、ログにボタン情報を書き出す
		logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
		+ ", Button ID: " + getResources().getResourceEntryName(view.getId()),logFileName);
    	Intent intent = new Intent(this, MainActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
	}

	/**
	 * Only logs, as in "Layout ID: listViewLayout, Button ID: TabTagRead", using the view's
	 * resource entry name.
	 */
	public void TabTagRead(View view) {
		// ログ用のファイル名を指定し、ログにボタン情報を書き出す
		logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
		+ ", Button ID: " + getResources().getResourceEntryName(view.getId()),logFileName);

	}

	public void TabTagList(View view) {
		// ログ用のファイル名を指定し、ログにボタン情報を書き出す
		logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
		+ ", Button ID: " + getResources().getResourceEntryName(view.getId()),logFileName);
	}

	/**
	 * The table is cleared before the import, so a failed import keeps only the rows inserted
	 * before the bad line. The list is refreshed when OK is pressed.
	 */
	public void CsvScan(View view) {
		// ログ用のファイル名を指定し、ログにボタン情報を書き出す
		logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
		+ ", Button ID: " + getResources().getResourceEntryName(view.getId()),logFileName);

		// DBのデータをクリア
		MainActivity.dbHelper.clearWorkTagListTable();
		// CSVを読み込みDB登録する
		boolean imported = readCsvAndInsertData();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("CSV取り込み")
					.setMessage(imported ? "CSV取り込みが完了しました" : "CSV取り込みに失敗しました")
					.setPositiveButton("OK", (dialogInterface, which) -> {
						// リストを更新
						adapter.notifyDataSetChanged();
						dialogInterface.dismiss(); // ダイアログを閉じる
					})
					.show();			
	}

	/**
	 * True when input.csv was there and read to its end.
	 */
	private boolean readCsvAndInsertData() {

		// データリストをクリア
		dataList.clear();
	    // dataList is cleared even when the file is missing, which leaves the list empty.
	    File csvFile = new File(Environment.getExternalStorageDirectory(), "input.csv");
	
	    if (csvFile.exists()) {
	        // Every line is a data row, with no header skipped and no quoting, split on commas.
	        // Columns 0 to 5 must exist, or the import stops there as failed. Each row starts with
	        // status 0 and power 0.
	        try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
	            String line;
	            // 1行ずつ読み取り
	            while ((line = br.readLine()) != null) {
	                // A line "c0,c1,c2,c3,c4,c5" becomes DataItem("c1", "c2", "c0", "", "c3",
	                // "c4", "c5", "0", "0"); column 0 goes third. Extra columns are ignored.
	                String[] data = line.split(",");
	    
	                // CSVデータを1つずつ取り出し
					String item8 = "";
					String registrationDate = "2024-10-06"; // 登録日
	                String updateDate = "2024-10-06"; // 更新日
	                String statusFlag = "0"; // ステータスフラグ
	                String powerlevel = "0";
	                // DBにインサート
					MainActivity.dbHelper.insertWorkTagListData(data[1], data[2], data[0], data[3], data[4],data[5], item8,registrationDate, updateDate, statusFlag, powerlevel);
					// データを作成
					DataItem dataItem = new DataItem(data[1],data[2] ,data[0],item8,data[3],data[4],data[5],powerlevel,statusFlag);

					// データリストに追加
	                dataList.add(dataItem);
	            }
	        } catch (IOException | ArrayIndexOutOfBoundsException e) {
	            e.printStackTrace();
	            return false;
	        }
	        return true;
	    }
	    return false;
	}

	/**
	 * Copies the tagDatabase file in 1024-byte chunks to the given name at the external storage
	 * root. IO errors are swallowed.
	 */
	private void copyDatabaseToInternalStorage(String newDatabaseName) {
	    File oldDatabaseFile = getDatabasePath("tagDatabase");
	    File newDatabaseFile = new File(Environment.getExternalStorageDirectory(), newDatabaseName);

	    try (FileInputStream inputStream = new FileInputStream(oldDatabaseFile);
	         FileOutputStream outputStream = new FileOutputStream(newDatabaseFile)) {

	        byte[] buffer = new byte[1024];
	        int length;
	        // read returns -1 at end of stream, which ends the loop.
	        while ((length = inputStream.read(buffer)) > 0) {
	            outputStream.write(buffer, 0, length);
	        }
	    } catch (IOException e) {

	    }
	}
	
	/**
	 * Logs only; the detail button's listener calls it and then does the mode switch.
	 */
	public void ItemSwitching(View view) {
		// ログ用のファイル名を指定し、ログにボタン情報を書き出す
		logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
		+ ", Button ID: " + getResources().getResourceEntryName(view.getId()),logFileName);

	}

	public void LightOnOff(View view) {
		// ログ用のファイル名を指定し、ログにボタン情報を書き出す
		logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
		+ ", Button ID: " + getResources().getResourceEntryName(view.getId()),logFileName);

	}

	/**
	 * Logs only; the end-of-work button's listener calls it before flipping isWorkEnd.
	 */
	public void Endwork(View view) {
		// ログ用のファイル名を指定し、ログにボタン情報を書き出す
		logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.listViewLayout) 
		+ ", Button ID: " + getResources().getResourceEntryName(view.getId()),logFileName);

	}

	/**
	 * 表示優先順によってリストをソートする
	 */
    public static void sortDataList(List<DataItem> dataList) {
			// Orders non-9 statuses from high to low, then 9 and null last. For example, [1, 9, 0,
			// 2, null] becomes [2, 1, 0, 9, null], since Collections.sort is stable. A status that
			// is not a number throws NumberFormatException.
			Collections.sort(dataList, (DataItem item1, DataItem item2) -> {
				// 数値に変換（null の場合はデフォルトとして 9 を使う）
				int status1 = (item1.getStatusFlag() != null) ? Integer.parseInt(item1.getStatusFlag()) : 9;
				int status2 = (item2.getStatusFlag() != null) ? Integer.parseInt(item2.getStatusFlag()) : 9;
		
				// ステータス9（nullを含む）を最後に回す処理
				if (status1 == 9 && status2 != 9) {
					return 1; // item1をitem2より後ろに
				} else if (status1 != 9 && status2 == 9) {
					return -1; // item1をitem2より前に
				}
		
				// 数値の大きい順（逆順）でソート
				int statusComparison = Integer.compare(status2, status1);
				if (statusComparison != 0) {
					return statusComparison;
				}
		
				// ステータスが同じ場合は同順位
				return 0;
			});
		}
		
}
