/*
 * Keeps app-wide state shared across screens as an Application subclass: a status code and in/out
 * mode, identifiers read from RFID tags, the fields of one scanned QR record, and lists of manager
 * and pallet records. Text arrives as newline-separated CSV, and the set methods parse it into
 * fields or into maps keyed from zero in order of appearance. The get methods then look records up
 * by that key, so a parse must come before index lookups. getManagerCount and getPalletCount give
 * the upper bound of valid keys.
 */
package com.example.kawanishi_rfid;

import android.app.Application;

import java.util.HashMap;

public class SystemData extends Application {

    /**
     * Status codes 0 to 5 for setSystemStatus; 0 is the start value of SystemStatus.
     */
    public final Integer SYSTEMSTATUS_INITIAL = 0;
    public static final Integer SYSTEMSTATUS_LDIDNTF = 1;
    public static final Integer SYSTEMSTATUS_LDMANAG = 2;
    public final Integer SYSTEMSTATUS_MVACTMN = 3;
    public final Integer SYSTEMSTATUS_MVATCQR = 4;
    public final Integer SYSTEMSTATUS_MVATCRF = 5;

    /**
     * Values for SystemMode; initQRData resets the mode to an empty string, which matches neither.
     */
    public final String SYSTEMMODE_IN = "10";
    public final String SYSTEMMODE_OUT = "20";

    private String depno;
    private String cltname;
    private String bsname;
    private String stname;
    private String status;
    private String resvdt;
    private String resvtm;
    private String qrcode;
    /**
     * Can use the instance constant because field initializers run in declaration order and
     * SYSTEMSTATUS_INITIAL is set above.
     */
    private Integer    SystemStatus = SYSTEMSTATUS_INITIAL;
    private String     SystemMode = "";
    private String     RFIDIdentifer = "";
    private String     StrageIdentifer = "";
    private String     ManagerCode = "";
    private String     LocationRFID = "";
    private Integer    DataPosition = 0;

    /**
     * Keys are consecutive integers from 0 assigned by the set methods, so a key is also the
     * record's list position.
     */
    private HashMap<Integer,clsManager> Manager = new HashMap<>();
    private HashMap<Integer,clsPallet> Pallet = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Empties both maps and blanks the QR fields at process start; the RFID, mode and code
        // fields rely on their initializers instead.
        Manager.clear();
        Pallet.clear();

        depno = "";
        cltname = "";
        bsname = "";
        stname = "";
        status = "";
        resvdt = "";
        resvtm = "";
        qrcode = "";
    }

    // Keeps the first non-empty line as the identifier
    public void setRFIDIdentifer(String vlu){
        // If no line is non-empty, the previous identifier is kept; for example "\nABC\n" splits
        // to ["", "ABC"] and stores ABC.
        String[] work = vlu.split("\n");
        for(Integer i=0; i < work.length; i++){
            if (!work[i].equals("")){
                RFIDIdentifer = work[i];
                break;
            }

        }

    }
    public String getRFIDIdentifer(){
        return RFIDIdentifer;
    }

    public void setSystemStatus(Integer vlu){
        this.SystemStatus = vlu;
    }
    public Integer getSystemStatus(){
        return  this.SystemStatus;
    }
    public void setSystemMode(String vlu){
        this.SystemMode = vlu;
    }
    public String getSystemMode(){
        return  this.SystemMode;
    }

    public void setManagerCode(String vlu){
        this.ManagerCode = vlu;
    }
    public String getManagerCode(){
        return  this.ManagerCode;
    }

    public void setLocationRFID(String vlu){
        this.LocationRFID = vlu;
    }
    public String getLocationRFID(){
        return  this.LocationRFID;
    }

    public void setDataPosition(Integer vlu){
        this.DataPosition = vlu;
    }
    public Integer getDataPosition(){
        return  this.DataPosition;
    }

    // Each line is "id,name"; other lines are skipped
    public void setManager(String vlu){
        clsManager mng;
        // cnt restarts at 0 but the map is not emptied, so call clearManager first or entries from
        // a longer earlier list remain at higher keys and are counted.
        Integer cnt = 0;
        String[] work = vlu.split("\n");
        for(Integer i = 0; i < work.length; i++){
            String[] wk = work[i].split(",");
            // "M1,Name" becomes id M1 and name Name; a line with one field or with three or more
            // is skipped, as is an empty line, which splits to [""].
            if (!wk[0].equals("") && wk.length == 2){
                mng = new clsManager(wk[0],wk[1]);
                Manager.put(cnt,mng);
                cnt += 1;
            }
        }
    }
    public String[] getManager(Integer key){
        String[] ret;
        // A key outside 0 to count-1 gives null, and the next line then throws
        // NullPointerException.
        clsManager mng = Manager.get(key);
        ret = new String[] {mng.getId(), mng.getName()};
        return  ret;
    }
    public Integer getManagerCount(){
        return  Manager.size();
    }
    public void clearManager(){
        Manager.clear();
    }

    // Takes the first non-empty CSV line
    public void setQRData(String vlu){
        String[] work = vlu.split("\n");
        for (Integer i = 0; i < work.length; i++){
            String[] wk = work[i].split(",");
            // The line must have at least seven comma fields or ArrayIndexOutOfBoundsException is
            // thrown; extra fields are ignored and qrcode is set only by setQRCode.
            if (!wk[0].equals("")){
                depno = wk[0];
                cltname = wk[1];
                bsname = wk[2];
                stname = wk[3];
                status = wk[4];
                resvdt = wk[5];
                resvtm = wk[6];
                break;
            }
        }
    }
    public String[] getQRData(){
        String[] ret = new String[] {depno, cltname, bsname, stname, status, resvdt, resvtm };
        return ret;
    }
    public String getDepno(){
        return  depno;
    }
    public void setQRCode(String vlu){
        qrcode = vlu;
    }
    public String getQrcode(){
        return qrcode;
    }
    public void initQRData(){
        depno = "";
        cltname = "";
        bsname = "";
        stname = "";
        status = "";
        resvdt = "";
        resvtm = "";
        qrcode = "";
        // Also clears the mode, but leaves status, identifiers and the lists untouched.
        SystemMode = "";
    }

    public void setPallet(String vlu){
        clsPallet plt;
        Integer cnt = 0;
        String[] work = vlu.split("\n");
        for(Integer i = 0; i < work.length; i++){
            String[] wk = work[i].split(",");
            // No field count is checked here; clsPallet receives the whole split line, and the
            // same clear-first rule as setManager applies.
            if (!wk[0].equals("")){
                plt = new clsPallet(wk);
                Pallet.put(cnt,plt);
                cnt += 1;
            }
        }
    }
    public String[] getPallet(Integer no){
        String[] ret;
        clsPallet plt = Pallet.get(no);
        // Returns 14 values in this fixed order, from pallet number to the RFID max code.
        ret = new String[] {plt.getPltno(), plt.getDepno(), plt.getCatname(), plt.getStrname(), plt.getPltname()
                ,plt.getArea(), plt.getMass(), plt.getColomn(), plt.getRow(), plt.getFloor(), plt.getStatus()
                ,plt.getRfidcd(), plt.getRfidstrcd(), plt.getRfidmaxcd() };
        return  ret;
    }

    public void setPalletStatus(Integer no, String v){
        clsPallet plt = Pallet.get(no);
        plt.setStatus(v);
        // Stores the same object again; the change made through plt is already visible in the map.
        Pallet.replace(no,plt);
    }
    public String getPalletStatus(Integer no){
        clsPallet plt = Pallet.get(no);
        return  plt.getStatus();
    }

    public void setPalletRfidcd(Integer no, String v){
        clsPallet plt = Pallet.get(no);
        plt.setRfidcd(v);
        Pallet.replace(no,plt);
    }
    public String getPalletRfidcd(Integer no){
        clsPallet plt = Pallet.get(no);
        return  plt.getRfidcd();
    }

    public void setPalletSelectFlag(Integer no, Boolean f){
        clsPallet plt = Pallet.get(no);
        plt.setSelectFlag(f);
        Pallet.replace(no,plt);
    }
    public Boolean getPalletSelectFlag(Integer no){
        clsPallet plt = Pallet.get(no);
        return plt.getSelectFlag();
    }

    /**
     * Like the other pallet getters, an index outside the parsed range throws
     * NullPointerException.
     */
    public String getRfidMaxCD(Integer no){
        clsPallet plt = Pallet.get(no);
        return  plt.getRfidmaxcd();
    }

    public Integer getPalletCount(){
        return Pallet.size();
    }
    public void clearPallet(){
        Pallet.clear();
    }

}
