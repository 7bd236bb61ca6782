/*
 * Shows the user's current book, then opens MainActivity. Three main-thread handlers are chained
 * by network replies. initData chooses the request: a stored old user asks for their book list
 * into bookHandler, and a new user asks for one book's field array. A single listed book goes on
 * to bookStatusHander, which saves the active flag and then asks for the app version through
 * versionHandler. The array path builds and saves the Book itself and then calls popUpdateDlg.
 * Each path ends at an update dialog or at a two-second delayed start of MainActivity that
 * finishes this screen.
 */
package com.calsatro.phonetic;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gyf.barlibrary.ImmersionBar;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;
import com.calsatro.phonetic.book.Book;
import com.calsatro.phonetic.http.AsyncHttpPost;
import com.calsatro.phonetic.user.AppVersion;
import com.calsatro.phonetic.user.BookStatus;
import com.calsatro.phonetic.user.UserInfo;
import com.calsatro.phonetic.util.AppUtils;
import com.calsatro.phonetic.util.SharedUtils;
import com.calsatro.phonetic.view.BaseDialog;
import com.calsatro.phonetic.view.ToastMaker;

import java.util.List;

import org.json.JSONArray;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 *         功能描述：登陆界面
 */

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    /**
     * Read from MyApplication.m_User once, when the activity object is built. A later reassignment
     * of m_User is not seen here, but changes made to that same object are.
     */
    private final NewUserInfo myuser = MyApplication.m_User;
    /**
     * The book on screen. bookHandler sets it, and later handlers and the MainActivity launch in
     * popUpdateDlg read it, so it must be set before they run.
     */
    private Book book;
    private ImageOptions imageOptions;

    @ViewInject(R.id.book_img)
    private ImageView book_img;
    @ViewInject(R.id.book_tv)
    private TextView book_tv;
    @ViewInject(R.id.book_tv2)
    private TextView book_tv2;
    @ViewInject(R.id.book_ll)
    private LinearLayout book_ll;

    /**
     * Set only on the old-user path in initData; the list and status requests use its id.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Images are pinned to the start of their view and fall back to the launcher icon when
        // loading fails. Every image bind in this activity shares these options.
        imageOptions = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_START)
                .setFailureDrawableId(R.mipmap.ic_launcher)
                .build();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }


    @Override
    protected void initData() {
        super.initData();

        String oldUser = SharedUtils.getUser(LoginActivity.this);
        // The stored user is parsed only when the session is marked old and the string is neither
        // blank nor an empty JSON object; otherwise no request is sent.
        if (myuser.m_olduser) {
            // old user
            if (!oldUser.equals("") && !oldUser.equals("{}")) {
                userInfo = JSON.parseObject(oldUser, UserInfo.class);
                String userid = SharedUtils.getUserId(LoginActivity.this);
                // The id is written only when none is saved yet, so an existing id is kept.
                if (userid.equals("")) {
                    SharedUtils.putUserId(LoginActivity.this, userInfo.getId());
                }
                // The reply is handled by bookHandler, whose what 1 branch expects a List<Book>.
                AsyncHttpPost.getInstance(bookHandler).books(userInfo.getId(), "382");
            }
        }else {
            // new user
            AsyncHttpPost.getInstance(bookHandler).new_books(myuser.m_CurBookid);
        }
    }

    /**
     * Runs on the main looper, so the view updates in its branches happen on the UI thread. what 1
     * carries a book list and 102 a positional JSON array of book fields; any other code only
     * shows an error toast.
     */
    Handler bookHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg == null) {
                return;
            }

            if (msg.what == 1) {
                List<Book> books = (List<Book>) msg.obj;

                // Exactly one book is required; zero or several books end the activity after a
                // toast.
                if (books.size() == 1) {
                    book = books.get(0);
                    // Asks for the status of this book for this user; the result goes to
                    // bookStatusHander.
                    AsyncHttpPost.getInstance(bookStatusHander).book_status(userInfo.getId(), book.getId());
                } else {
                    ToastMaker.showShortToast("获取book失败！");
                    finish();
                }

            }else if (msg.what == 102) {
                JSONArray js2 = (JSONArray) msg.obj;

                // A null array leaves the screen as it is after the toast.
                if (js2 == null) {
                    ToastMaker.showShortToast("获取book信息失败！");
                    return;
                }

                // Fields are read by position with defaults, so a short array yields 0 or empty
                // strings instead of throwing. For example, a 10-element array gives has_exer 0
                // and an empty title.
                int code= js2.optInt(0, 0);
                int has_diandu = js2.optInt(1, 0);
                int has_spoken = js2.optInt(2, 0);
                int has_textbook = js2.optInt(3, 0);
                int has_imgs = js2.optInt(4, 0);
                int has_notes = js2.optInt(5, 0);
                int has_gh = js2.optInt(6, 0);
                int has_mp3 = js2.optInt(7, 0);
                int has_english = js2.optInt(8, 0);
                int has_xx = js2.optInt(9, 0);
                int has_books_ufiles = js2.optInt(10, 0);
                int has_exer = js2.optInt(11, 0);
                int has_encyclo = js2.optInt(12, 0);
                int has_influence = js2.optInt(13, 0);
                int has_notes_ufiles = js2.optInt(14, 0);
                int has_zhongkao = js2.optInt(15, 0);
                int has_vip = js2.optInt(16, 0);
                int has_ufiles = js2.optInt(17, 0);
                int has_app = js2.optInt(18, 0);
                int has_courses = js2.optInt(19, 0);
                int has_cet = js2.optInt(20, 0);
                String title = js2.optString(22, "");
                String grade = js2.optString(23, "");
                String img = js2.optString(24, "");
                String photourl = js2.optString(25, "");
                int bkprice = js2.optInt(26, 0);
                int bksaleprice = js2.optInt(27, 0);
                String adinfo = js2.optString(28, "");
                String intro = js2.optString(29, "");

                int status = js2.optInt(33, 0);

                // The Book is rebuilt with the session's current book id rather than an id from
                // the reply.
                book = new Book();
                book.setId(String.valueOf(myuser.m_CurBookid));
                book.setGrade(grade);
                book.setSemester("");
                book.setName(title);
                book.setPhoto(img);
                book.setPrice(String.valueOf(bkprice));
                book.setSale_price(String.valueOf(bksaleprice));
                book.setAd_info(adinfo);
                book.setDetail(intro);
                // Positive values collapse to 1, while zero and negative values stay as they are:
                // status 5 gives "1", 0 gives "0", -2 gives "-2". The has_ fields below follow the
                // same rule.
                book.setStatus(String.valueOf(status > 0 ? 1 : status));
                // Unlike the status string, the active flag treats any value that is not positive
                // as inactive, so -2 gives false.
                int xx_status = status > 0 ? 1 : 0;

                book.has_textbook = String.valueOf(has_textbook > 0 ? 1 : has_textbook);

                book.setHas_diandu(String.valueOf(has_diandu > 0 ? 1 : has_diandu));

                book.has_exer = String.valueOf(has_exer > 0 ? 1 : has_exer);
                book.photourl = photourl;

                book.setActive(xx_status > 0);

                book.has_spoken = String.valueOf(has_spoken > 0 ? 1 : has_spoken);

                book.has_notes = String.valueOf(has_notes > 0 ? 1 : has_notes);

                book.has_gh = String.valueOf(has_gh > 0 ? 1 : has_gh);

                // The id, the serialized book and the active flag are all saved before the view is
                // filled and the update check runs.
                SharedUtils.putBookId(LoginActivity.this, book.getId());
                SharedUtils.putBook(LoginActivity.this, JSON.toJSONString(book));
                SharedUtils.putBookStatus(LoginActivity.this, book.isActive() ? "1" : "0");

                book_ll.setVisibility(View.VISIBLE);

                // Joins the reply's photo base with the file name, then passes the result through
                // the application proxy. For example, base "u?x=1" and photo "a.jpg" give
                // "u?x=1&filename=a.jpg".
                String use_proxy = book.photourl + "&filename=" + book.getPhoto();
                use_proxy =  MyApplication.getProxy().getProxyUrl(use_proxy);
                x.image().bind(book_img, use_proxy, imageOptions, null);
                book_tv.setText(book.getName());
                book_tv2.setText(book.getGrade() + " " + book.getSemester());

                // This path skips the server version check and uses the session's own update
                // information instead.
                popUpdateDlg();
            } else {
                ToastMaker.showShortToast("获取book信息错误！");
            }
        }
    };

    /**
     * what 14 carries a BookStatus, and -14 is stored as inactive. Both fill the same view and
     * save the book, then request the app version; other codes do nothing.
     */
    Handler bookStatusHander = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg == null) {
                return;
            }


            if (msg.what == 14) {
                BookStatus bookStatus = (BookStatus) msg.obj;

                // A null status and an inactive one both save "0".
                if (bookStatus != null && bookStatus.isActive()) {
                    SharedUtils.putBookStatus(LoginActivity.this, "1");
                }else {
                    SharedUtils.putBookStatus(LoginActivity.this, "0");
                }

                book_ll.setVisibility(View.VISIBLE);
                SharedUtils.putBook(LoginActivity.this, JSON.toJSONString(book));
                SharedUtils.putBookId(getBaseContext(), book.getId());
                // Here the photo name is appended to a fixed upload path instead of going through
                // the proxy.
                x.image().bind(book_img, "http://books.example/upload/book/" + book.getPhoto(), imageOptions, null);
                book_tv.setText(book.getName());

                // The reply goes to versionHandler, which chooses between the update dialog and
                // opening MainActivity.
                AsyncHttpPost.getInstance(versionHandler).version();
            } else if (msg.what == -14) {
                SharedUtils.putBookStatus(LoginActivity.this, "0");

                book_ll.setVisibility(View.VISIBLE);
                SharedUtils.putBook(LoginActivity.this, JSON.toJSONString(book));
                SharedUtils.putBookId(getBaseContext(), book.getId());
                x.image().bind(book_img, "http://books.example/upload/book/" + book.getPhoto(), imageOptions, null);
                book_tv.setText(book.getName());

                AsyncHttpPost.getInstance(versionHandler).version();
            }
        }
    };

    /**
     * what 16 carries an AppVersion, and -16 goes straight to the delayed MainActivity start;
     * other codes leave this activity open.
     */
    Handler versionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }

            if (msg.what == 16) {
                final AppVersion appVersion = (AppVersion) msg.obj;
                // The dialog appears only when the server version code is present and greater than
                // the installed one, e.g. 12 against 11. Equal or missing codes fall through to
                // the delayed start.
                if (appVersion != null && appVersion.getVersion_code() != null && appVersion.getVersion_code() > AppUtils.getVersionCode(getBaseContext())) {
                    BaseDialog.getDialog(LoginActivity.this, "新版本更新内容", appVersion.getInfo(), null, "马上更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A non-empty link is opened in a viewer and this activity stays.
                            // Without a link, the update button acts like cancel and opens
                            // MainActivity after two seconds.
                            if (appVersion.getOpen_qq_url() != null && !appVersion.getOpen_qq_url().equals("")) {
                                Uri uri = Uri.parse(appVersion.getOpen_qq_url());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }else {
                                // new Handler() binds to the thread running the click callback,
                                // here the main thread, so the start and finish run there two
                                // seconds later.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 2000);
                            }
                            dialog.dismiss();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        }
                    }).show();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 2000);
                }
            }
            else if (msg.what == -16) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 2000);
            }
        }
    };

    /**
     * Shows the session's update dialog when m_apkType is positive. Every exit except the update
     * button starts MainActivity after two seconds with the book's has_gh value as an extra, so
     * book must already be set by the caller.
     */
    private void popUpdateDlg(){
        if (myuser.m_apkType > 0) {
            BaseDialog.getDialog(LoginActivity.this, "新版本更新内容", myuser.m_apkDetail, null, "马上更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Opens a fixed download page and dismisses the dialog without leaving this
                    // screen.
                    Uri uri = Uri.parse("https://apps.example/Ufiles/wxlink?appid=com.calsatro.phonetic&source=com.calsatro.phonetic");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    dialog.dismiss();
                }
            }, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.putExtra("has_gh", book.has_gh);
                            startActivity(intent);
                            finish();
                        }
                    }, 2000);
                }
            }).show();
        }
        else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("has_gh", book.has_gh);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
    }

}
