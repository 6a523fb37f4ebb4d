/*
 * Holds the values shown in one list row: entry number, RFID tag ID, free text items, power level
 * and status flag. Each field has a getter and setter. The four constructors each fill a different
 * subset, and any field a constructor does not take stays null. CustomTableLayout finds rows by
 * entry number and flips the status flag between "1" and "2".
 */
package com.example.kawanishi_rfid;

/**
 *
 * リストアイテムクラス。リスト表示する情報のわけは以下のとおり<br>
 *
 *DBのAllTagListテーブルのデータ番号（entryNumber：DBの主キー）<br>
 *RFIDのタグID(RFID)<br>
 *ステータス(statusFlag)<br>
 *
 *
 *です。<br>
 *他の項目に文字列を表示させたい場合は、private StringのitemNameをつくり
 *<br>publicのsetItemName,<br>
 *getItemName<br>
 *を定義すれば簡単に対応できます。
 *
 *
 */
public class DataItem {
    /**
     * Matched as a string against the entry number text of the tapped row.
     */
    private String entryNumber;
    private String rfid;
    private String item1;
    private String item2;
    private String powerLevel; // Powerの値を保持するフィールド
    /**
     * Compared as the strings "1" and "2". It stays null when the item is built by a constructor
     * without this parameter.
     */
    private String statusFlag; // ステータスフラグ（1か2）

    private String item4;
    private String item5;
    private String item6;

    /**
     * Fills only the entry number and RFID.
     */
    public DataItem(String entryNumber, String rfid) {
        this.entryNumber = entryNumber;
        this.rfid = rfid;
    }

    public DataItem(String item1, String item2, String entryNumber, String rfid,String statusFlag) {
        this.item1 = item1;
        this.item2 = item2;
        this.entryNumber = entryNumber;
        this.rfid = rfid;
        this.statusFlag = statusFlag;
    }

    /**
     * The only constructor that sets every field.
     */
    public DataItem(String item1, String item2, String entryNumber, String rfid,String item4,String item5,String item6,String powerLevel,String statusFlag) {
        this.item1 = item1;
        this.item2 = item2;
        this.entryNumber = entryNumber;
        this.rfid = rfid;
        this.item4 = item4;
        this.item5 = item5;
        this.item6 = item6;
        this.powerLevel = powerLevel;
        this.statusFlag = statusFlag;
    }

    /**
     * The parameter order differs from the other constructors: entryNumber comes first and item2
     * precedes item1. There are no rfid or statusFlag parameters, so both stay null.
     */
    public DataItem(String entryNumber, String item2, String item1, String item4,String item5,String item6,String powerLevel) {
        this.item1 = item1;
        this.item2 = item2;
        this.entryNumber = entryNumber;
        this.item4 = item4;
        this.item5 = item5;
        this.item6 = item6;
        this.powerLevel = powerLevel;
    }



    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getItem1() {
        return item1;
    }

    public void setItem1(String item1) {
        this.item1 = item1;
    }

    public String getItem2() {
        return item2;
    }

    public void setItem2(String item2) {
        this.item2 = item2;
    }

    public String getItem4() {
        return item4;
    }

    public void setItem4(String item4) {
        this.item4 = item4;
    }

    public String getItem5() {
        return item5;
    }

    public void setItem5(String item5) {
        this.item5 = item5;
    }

    public String getItem6() {
        return item6;
    }

    public void setItem6(String item6) {
        this.item6 = item6;
    }


    public String getPowerLevel() {
        return powerLevel;
    }

    public void setPowerLevel(String powerLevel) {
        this.powerLevel = powerLevel;
    }
    public String getStatusFlag() {
        return statusFlag;
    }

    public void setStatusFlag(String statusFlag) {
        this.statusFlag = statusFlag;
    }

}
