/*
 * Utility service bound to one GlobalSandbox. It converts between JSON text and Java objects
 * through JSONUtil and delegates key/value load and save to the sandbox's system database. It also
 * computes lowercase hex MD5 digests of strings and files, and echoes values to the debug log.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseServiceImpl implements BaseService {
    private String TAG = this.getClass().getName();

    GlobalSandbox globalSandbox = null;

    public BaseServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
    }


    @Override
    public Object tojson(String str) {
        Log.d(TAG, "json string:"+str);
        Object result = null;
        if (str == null) {
        	return null;
        }else {

        	str = str.replace("\r", "");
        	str = str.replace("\n", "");
        }
        if (str.startsWith("{")){
        	try {
				JSONObject j = new JSONObject(str);
				result = JSONUtil.toJavaObject(j);
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
        }else if ( str.startsWith("[") ) {
        	try {
				JSONArray j = new JSONArray(str);
				result = JSONUtil.toJavaObject(j);
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
        
        if (result == null){
            return str;
        }else{
            return result;
        }
    }

    @Override
    public String tostring(Object value) {
        try {
            value = JSONUtil.fromJavaObject(value);
            return value.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }
    }


    @Override
    public Object load(String key, String useDB) {
        return globalSandbox.getSystemDatabase().load(key, useDB);
    }

    @Override
    public void save(String key, Object value, String useDB) {
        globalSandbox.getSystemDatabase().save(key, value, useDB);
    }

    @Override
    public void save(String key, Object value, String useDB, Double ttl) {
        globalSandbox.getSystemDatabase().save(key, value, useDB, ttl);
    }

    @Override
    public String unzip(String zipFileString, String outPathString, boolean overWrite) {
        return null;
    }


    @Override
    public String md5String(String value) {
        return new String(Hex.encodeHex(DigestUtils.md5(value)));
    }

    @Override
    public String fileMd5(String filePath) {
        File file = new File(filePath);
        try {
            FileInputStream f = new FileInputStream(file);
            final String md5 = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(IOUtils
                                                                                                                                 .toByteArray(f))));
            f.close();
            return md5;
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public String dump(Object value) {
        Log.d(TAG, value.toString());
        return value.toString();
    }

}
