/*
 * Turns a Lua table, passed as a HashMap, into an email intent and opens the system chooser with
 * it. Recipient, CC and BCC lists become string arrays, subject and body become text extras, and a
 * non-empty attachments list switches the intent to SEND_MULTIPLE with file URIs. Input of any
 * other type is ignored.
 */
package com.hp.eos.android.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.hp.eos.android.conf.CAPManager;

import java.util.ArrayList;
import java.util.HashMap;

public class LUA_EmailServiceImpl implements IService {
    public void send(Object _table_) {
        if (_table_ instanceof HashMap) {
            HashMap<String, Object> map = (HashMap) _table_;
            Intent email = new Intent("android.intent.action.SEND");
            email.setType("plain/text");
            int i;
            String[] tos;
            ArrayList toList;
            int size;
            if (map.get("recipients") != null) {
                // Each recipient list must be an ArrayList of strings; any other type makes the
                // cast throw.
                ArrayList<String> parameter = (ArrayList) map.get("recipients");
                size = parameter.size();
                tos = new String[size];
                for (i = 0; i < size; i++) {
                    tos[i] = parameter.get(i);
                }
                email.putExtra("android.intent.extra.EMAIL", tos);
            }
            if (map.get("ccrecipients") != null) {
                toList = (ArrayList) map.get("ccrecipients");
                size = toList.size();
                tos = new String[size];
                for (i = 0; i < size; i++) {
                    tos[i] = (String) toList.get(i);
                }
                email.putExtra("android.intent.extra.CC", tos);
            }
            if (map.get("bccrecipients") != null) {
                toList = (ArrayList) map.get("bccrecipients");
                size = toList.size();
                tos = new String[size];
                for (i = 0; i < size; i++) {
                    tos[i] = (String) toList.get(i);
                }
                email.putExtra("android.intent.extra.BCC", tos);
            }
            if (map.get("subject") != null) {
                email.putExtra("android.intent.extra.SUBJECT", (String) map.get("subject"));
            }
            if (map.get("body") != null) {
                email.putExtra("android.intent.extra.TEXT", (String) map.get("body"));
            }
            if (map.get("attachments") != null) {
                ArrayList<HashMap<String, String>> attachments = (ArrayList) map.get("attachments");
                size = attachments.size();
                // An empty attachments list leaves the single SEND action and the plain/text type
                // unchanged.
                if (size > 0) {
                    ArrayList<Parcelable> uris = new ArrayList();
                    for (i = 0; i < size; i++) {
                        uris.add(Uri.parse("file://" + ((HashMap) attachments.get(i)).get("data")));
                    }
                    email.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                    // setType replaces the previous value, so the final type is "message/rfc822".
                    email.setType("image/*");
                    email.setType("message/rfc822");
                    email.setAction("android.intent.action.SEND_MULTIPLE");
                }
            }
            // Launches a chooser titled mail send through the current activity, so the user picks
            // which mail app handles the intent.
            CAPManager.getCurrentActivity().startActivity(Intent.createChooser(email, "mail send"));
        }
    }

    public boolean singleton() {
        return true;
    }
}
