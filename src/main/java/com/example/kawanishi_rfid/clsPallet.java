/*
 * Holds one pallet record as strings, filled by position from a 14-element array. Only status,
 * rfidcd and the selection flag can change after construction; the other fields are read-only
 * through their getters.
 */
package com.example.kawanishi_rfid;

// パレットクラス
class clsPallet {
    private String pltno; //パレットＮＯ
    private String depno; //部署コード
    private String catname; //カテゴリー名
    private String strname; //構造名
    private String pltname;
    private String area; //エリア
    private String mass;//方向
    private String row;
    private String colomn;
    private String floor;
    private String status; //　ステータス
    private String rfidcd; //環境情報
    private String rfidstrcd;
    private String rfidmaxcd;
    /**
     * Boxed Boolean starting at false; the setter also accepts null.
     */
    private Boolean SelectFlag = false; //選択フラグ

    // コンストラクタ
    public clsPallet(String[] wk) {
        // The array needs at least 14 elements, or construction throws
        // ArrayIndexOutOfBoundsException. Index 7 fills colomn and index 8 fills row, which is the
        // reverse of the field order above.
        this.pltno = wk[0];
        this.depno = wk[1];
        this.catname = wk[2];
        this.strname = wk[3];
        this.pltname = wk[4];
        this.area = wk[5];
        this.mass = wk[6];
        this.colomn = wk[7];
        this.row = wk[8];
        this.floor = wk[9];
        this.status = wk[10];
        this.rfidcd = wk[11];
        this.rfidstrcd = wk[12];
        this.rfidmaxcd = wk[13];
        SelectFlag = false;
    }

    //パレット
    public String getPltno() {
        return pltno;
    }

    public String getDepno() {
        return depno;
    }

    public String getCatname(){
        return catname;
    }

    public String getStrname(){
        return strname;
    }

    public String getPltname(){
        return pltname;
    }

    public String getArea() {
        return area;
    }

    public String getMass() {
        return mass;
    }

    public String getRow() {
        return row;
    }

    public String getColomn() {
        return colomn;
    }

    public String getFloor() {
        return floor;
    }

    /**
     * Status is mutable, so a record can be updated in place.
     */
    public void setStatus(String value) {
        this.status = value;
    }
    public String getStatus() {
        return status;
    }

    /**
     * The RFID code can be replaced after construction; rfidstrcd and rfidmaxcd cannot.
     */
    public void setRfidcd(String value) {
        this.rfidcd = value;
    }

    public String getRfidcd() {
        return rfidcd;
    }

    public String getRfidstrcd() {
        return rfidstrcd;
    }

    public String getRfidmaxcd() {
        return rfidmaxcd;
    }

    public void setSelectFlag(Boolean value) {
        this.SelectFlag = value;
    }

    public Boolean getSelectFlag() {
        return SelectFlag;
    }
}
