/*
 * Holds a manager's code and name, set once in the constructor and only read afterwards.
 */
package com.example.kawanishi_rfid;

// 管理者クラス
class clsManager {
    private String id; //管理者コード
    private String name; //管理者名

    // コンストラクタ
    public clsManager(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
