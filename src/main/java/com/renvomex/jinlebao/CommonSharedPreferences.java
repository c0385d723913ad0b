/*
 * Reads and writes int values under string keys in the private preferences file named by
 * FILE_NAME; the key constants name values callers keep there. get and put use static fields that
 * only the constructor fills, so one instance must be built first, and each later construction
 * replaces them for every instance.
 */
package com.renvomex.jinlebao;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonSharedPreferences {

    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    public static final String FILE_NAME = "shared_data";
    public final static String SELECT_DELIVERY_ADDRESS = "select_delivery_address";
    public final static String ADD_NEW_ADDRESS = "add_new_address";
    public final static String SELECT_COMMODITY_SPECIFICATIONS = "select_commodity_specifications";
    public final static String SELECT_DELIVERY_TIME = "select_delivery_time";
    public final static String SELECT_YOU_NEW_DELIVERY_ADDRESS = "select_you_new_delivery_address";

    public CommonSharedPreferences(Context context){
        sharedPreferences = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }
    public int get(String key){
        // A key that was never written reads as 0.
        return sharedPreferences.getInt(key,0);
    }
    public void put(String key , int value){
        editor.putInt(key,value);
        // commit writes synchronously, so the value is stored when put returns.
        editor.commit();
    }

}
