/*
 * Filters the raw account list once in the constructor and builds one label per kept account in
 * Show. A tap writes the picked account into the shared user object, both preference stores and
 * fastjson copies of the user and book, then restarts the app.
 */
package com.calsatro.phonetic.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.calsatro.phonetic.LoginActivity;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.book.Book;
import com.calsatro.phonetic.util.SharedUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lets a user who signed in again through WeChat pick one of the paid accounts that wxfindpay
 * (122) found, each [pay, valid days, user id, book id, name]; the chosen one becomes this
 * device's user and book, and the app starts over at LoginActivity.
 */
public class SelectUserDialog {
    private final Activity activity;
    /**
     * Holds only the entries that pass the constructor's filter, in their original order, so a
     * dialog row index maps straight into this list.
     */
    private final List<JSONArray> accounts = new ArrayList<>();

    public SelectUserDialog(Activity activity, JSONArray userauth) {
        this.activity = activity;
        for (int i = 0; i < userauth.length(); i++) {
            JSONArray auth = userauth.optJSONArray(i);
            // optInt gives 0 for a missing or non-numeric value, so only entries with positive pay
            // and positive days are kept; e.g. [0, 30, …] or [100, 0, …] is dropped. A non-array
            // entry gives null and is skipped.
            if (auth != null && auth.optInt(0, 0) > 0 && auth.optInt(1, 0) > 0) {
                accounts.add(auth);
            }
        }
    }

    public void Show() {
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            JSONArray auth = accounts.get(i);
            // e.g. [100, 30, 1234, 5, "abc"] gives "abc  A1234-B5  剩余30天". An empty list gives a
            // dialog with no rows.
            names[i] = auth.optString(4, "") + "  A" + auth.optInt(2, 0) + "-B" + auth.optInt(3, 0) + "  剩余" + auth.optInt(1, 0) + "天";
        }
        new AlertDialog.Builder(activity)
                .setTitle("请选择要登录的账号")
                .setItems(names, (dialog, which) -> choose(accounts.get(which)))
                .setNegativeButton("取消", null)
                .show();
    }

    private void choose(JSONArray auth) {
        NewUserInfo myuser = MyApplication.m_User;
        myuser.m_ID = auth.optInt(2, 0);
        myuser.m_CurBookid = auth.optInt(3, 0);
        myuser.m_olduser = false;
        // The kaouyu store gets the ids as integers, while the fastjson copies below hold them as
        // strings.
        activity.getSharedPreferences("kaouyu", Activity.MODE_PRIVATE).edit()
                .putInt("UserID", myuser.m_ID).putInt("CurBook", myuser.m_CurBookid).apply();

        UserInfo user = new UserInfo();
        user.setId(String.valueOf(myuser.m_ID));
        user.setBook_id(String.valueOf(myuser.m_CurBookid));
        user.setNickname(auth.optString(4, ""));
        SharedUtils.putUserId(activity, user.getId());
        SharedUtils.putUser(activity, JSON.toJSONString(user));
        Book book = new Book();
        book.setId(user.getBook_id());
        SharedUtils.putBookId(activity, book.getId());
        SharedUtils.putBook(activity, JSON.toJSONString(book));

        // Empties the ads stored for the previous account.
        SharedUtils.putAppAds(activity, "");
        // Every open activity is finished before LoginActivity starts, so the app runs again from
        // its start screen with the new ids.
        MyApplication.getInstance().finishAllActivity();
        activity.startActivity(new Intent(activity.getApplicationContext(), LoginActivity.class));
    }
}
