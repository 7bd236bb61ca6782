/*
 * Shows a list of downloadable apps fetched from a server, with an icon, title, QR code and action
 * buttons on each row. onCreate shows a loading dialog and sends request 123 through
 * HttpConcurrentFetcher. onFetchComplete turns each JSON row into an AppItem, drops rows with
 * missing or out-of-directory icon names, starts the icon downloads and binds the remaining rows
 * to AppAdapter. The loading dialog is shared state: the completion, error and destroy paths each
 * dismiss it and null the field, so whichever runs later skips it. Row buttons call back into the
 * activity: update starts an UpdateAppManager download that drives the progress views, detail
 * opens AppHelper.showAppDetail, and link opens a view intent.
 */
package com.calsatro.phonetic.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.QRCodeEncoder;
import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.http.HttpConcurrentFetcher;
import com.calsatro.phonetic.util.AppHelper;
import com.calsatro.phonetic.util.DensityUtil;
import com.calsatro.phonetic.util.ImageLoader;
import com.calsatro.phonetic.util.UpdateAppManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ui.ToolbarHelper;

/**
 * Receives the market list through the FetchCallback methods below, which match on the request id
 * passed to marketapp in onCreate.
 */
public class AppMarketActivity extends BaseActivity implements HttpConcurrentFetcher.FetchCallback{
    public Toolbar toolbar;
    public FrameLayout progressContainer;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Set in onCreate with a trailing separator, and used both as the icon download target and as
     * the prefix for cached icon lookups.
     */
    public String appDirectory;
    /**
     * In this class only screenWidth is read, to size the enlarged QR dialog; both fields fall
     * back to 720x1280 when no window service is available.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Holds at most one download at a time: startUpdate cleans up and replaces any earlier
     * manager, and onDestroy cleans up the last one.
     */
    public UpdateAppManager updateManager;
    /**
     * Shown in onCreate and set back to null by whichever callback dismisses it first, so the null
     * checks stop a second dismiss.
     */
    public Dialog loadingDialog;

    @Override
    public void initToolbar(){
        super.initToolbar();
        ToolbarHelper.setupToolbar(this, toolbar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // When isActivityReady reports false, no layout is set and every view field stays null;
        // onDestroy makes the same check before it touches those fields.
        if(!isActivityReady())return;
        setContentView(R.layout.activity_app_market);
        progressContainer = findViewById(R.id.progress_container);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        toolbar = findViewById(R.id.toolbar);

        TextView titleText = toolbar.findViewById(R.id.toolbar_title);
        LinearLayout back = toolbar.findViewById(R.id.toolbar_back);

        titleText.setText("\u84dd\u9cb8\u5e94\u7528\u5546\u5e97");
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AppMarketActivity.this.finish();
            }
        });

        // The dialog is shown before the request starts, so a response that arrives quickly always
        // has a dialog to dismiss.
        loadingDialog = showLoadingDialog("\u52a0\u8f7d\u4e2d...", true, null);
        HttpConcurrentFetcher fetcher = HttpConcurrentFetcher.getInstance();
        fetcher.checkExecutor();
        // The id passed here must match the requestId checked in onFetchComplete, which only
        // handles 123.
        fetcher.marketapp(String.valueOf(123), this);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }else{
            screenWidth = 720;
            screenHeight = 1280;
        }
        // The trailing "/" is relied on in getView, which builds the icon path as appDirectory +
        // iconFile with no separator.
        appDirectory = (getFilesDir() + "/app/");
        // The directory is created up front so the icon downloads started in onFetchComplete have
        // a place to write.
        File rootDir = new File(appDirectory);
        if(!rootDir.exists()){
            rootDir.mkdirs();
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        if(!isActivityReady())return;
        // A fetch that is still pending when the activity goes away would otherwise leave the
        // dialog open, so it is dismissed here as well.
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // This is the same cleanup call that startUpdate makes before it replaces a manager.
        if(updateManager != null){
            updateManager.cleanup();
            updateManager = null;
        }
    }

    /**
     * Rejects a null or empty URL with a toast before any state changes, so a running download is
     * left alone in that case.
     */
    public final void startUpdate(String appUrl, String fileName){
        if(TextUtils.isEmpty(appUrl)){
            Toast.makeText(this, "\u66f4\u65b0\u5730\u5740\u65e0\u6548", Toast.LENGTH_SHORT).show();
            return;
        }
        // The old manager is cleaned up first, so only one listener at a time writes to the shared
        // progress views.
        if(updateManager != null){
            updateManager.cleanup();
            updateManager = null;
        }
        updateManager = new UpdateAppManager(this, appUrl, fileName);
        updateManager.setListener(new UpdateAppManager.UpdateListener(){
            @Override
            public void onProgress(int progress){
                // Each value is shown as a percentage, so 42 reads "42%". The container is hidden
                // once progress reaches 100, even before onSuccess arrives.
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                if(progress >= 100){
                    progressContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(){
                // Forces the display to 100% in case the last progress report was below it.
                progressBar.setProgress(100);
                progressText.setText("100%");
                progressContainer.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e){
                // Hides the progress views and shows the error message as a toast; the manager
                // stays set until the next startUpdate or onDestroy.
                progressContainer.setVisibility(View.GONE);
                Toast.makeText(AppMarketActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // The container is made visible before the download starts, so the first progress callback
        // already has a visible bar to update.
        progressContainer.setVisibility(View.VISIBLE);
        updateManager.startDownload(false);
    }


    @Override
    public void onFetchComplete(int requestId, String decodedMsg, JSONArray jsonArray, String jSeq, byte[] respBytes){
        // Responses for any other request id are ignored, and the dialog stays open in that case.
        if(requestId == 123){
            // A null array means there is no list to show; the only thing to do is close the
            // dialog.
            if(jsonArray == null){
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                return;
            }
            ArrayList<AppItem> itemList = new ArrayList<>();
            ImageLoader imgLoader = ImageLoader.getInstance();
            imgLoader.init();
            // Each element is a positional array. Index 0 is the download URL, 1 the title, 4 the
            // APK file name, 5 the package name, 6 and 7 the icon lists, 8 the link, and 9 to 13
            // are integers that default to 0. Indexes 2 and 3 are not read.
            for(int i = 0; i < jsonArray.length(); i++){
                AppItem entry = new AppItem();
                JSONArray item = jsonArray.optJSONArray(i);
                AppItem.setUrl(entry, item.optString(0, ""));
                AppItem.setTitle(entry, item.optString(1, ""));
                AppItem.setApkName(entry, item.optString(4, ""));
                AppItem.setPackageName(entry, item.optString(5, ""));
                String iconFiles = item.optString(6, "");
                String iconUrls = item.optString(7, "");
                AppItem.setLink(entry, item.optString(8, ""));
                AppItem.setVersionCode(entry, item.optInt(9, 0));
                AppItem.setFileSize(entry, item.optInt(10, 0));
                AppItem.setRating(entry, item.optInt(11, 0));
                AppItem.setPrice(entry, item.optInt(12, 0));
                AppItem.setDownloadCount(entry, item.optInt(13, 0));
                // Columns 6 and 7 hold "##"-separated lists; only the first entry is used
                AppItem.setIconFile(entry, iconFiles.split("##").length > 0 ? iconFiles.split("##")[0] : "");
                AppItem.setIconUrl(entry, iconUrls.split("##").length > 0 ? iconUrls.split("##")[0] : "");
                // An empty column splits to a single empty string. For example, iconFiles "" gives
                // iconFile "", so the row is skipped, while "a.png##b.png" gives "a.png".
                if(TextUtils.isEmpty(AppItem.getIconUrl(entry)) || TextUtils.isEmpty(AppItem.getIconFile(entry))){
                    continue;
                }
                // iconFile later becomes a file name under appDirectory, both for the download and
                // for the lookup in getView, so an entry whose iconFile escapes that directory is
                // dropped instead of being written.
                if(!isInsideAppDirectory(AppItem.getIconFile(entry))){
                    continue;
                }
                // The download starts for each kept entry before the adapter exists. Later,
                // getView reads the same file name under appDirectory, or loads it again if the
                // file is not there yet.
                imgLoader.download(AppItem.getIconUrl(entry), appDirectory, AppItem.getIconFile(entry));
                itemList.add(entry);
            }
            if(!itemList.isEmpty()){
                ListView lv = findViewById(R.id.list_view);
                lv.setAdapter(new AppAdapter(this, itemList));
                lv.setOnItemClickListener(new ItemClickListener());
                // Posted so the dialog is dismissed on a later pass of the UI queue, after the
                // adapter is attached. If no entry survives filtering, it is dismissed at once.
                lv.post(new Runnable(){
                    @Override
                    public void run(){
                        if(loadingDialog != null){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                });
            }else if(loadingDialog != null){
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    @Override
    public void onFetchError(HttpConcurrentFetcher.HttpFetcherError error, String errorMsg){
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Canonical paths resolve ".." segments, so "../x.png" becomes a path next to the app
     * directory and fails the prefix test. Appending the separator to base stops a sibling such as
     * ".../app2/x" from matching ".../app". An empty name resolves to base itself and is rejected,
     * and any IOException also counts as outside.
     */
    private boolean isInsideAppDirectory(String fileName){
        try{
            String base = new File(appDirectory).getCanonicalPath();
            String target = new File(appDirectory, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }catch(IOException e){
            return false;
        }
    }


    /**
     * Row clicks themselves do nothing; each action is bound to a button inside the row in
     * getView.
     */
    public static class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id){
        }
    }

    /**
     * One market entry. iconFile and iconUrl start as null, unlike the other strings, but every
     * item added to the list has both set and non-empty. Setters and most getters are static and
     * take the item as their first argument.
     */
    public static class AppItem{
        /**
         * The string fields default to "" and the integers to 0, which match the fallbacks used
         * when a JSON column is missing.
         */
        public String url = "";
        public String iconFile;
        public String title = "";
        public String iconUrl;
        public String link = "";
        public String apkName = "";
        public int versionCode;
        public String packageName = "";
        public int fileSize;
        public int rating;
        public int downloadCount;
        public int price;

        /**
         * DetailClickListener uses these instance getters, while onFetchComplete and getView use
         * the static accessors.
         */
        public int getFileSize(){
            return fileSize;
        }

        public int getRating(){
            return rating;
        }

        public int getDownloadCount(){
            return downloadCount;
        }

        public int getVersionCode(){
            return versionCode;
        }

        public String getUrl(){
            return url;
        }

        public int getPrice(){
            return price;
        }

        public static void setDownloadCount(AppItem app, int count){
            app.downloadCount = count;
        }

        public static void setFileSize(AppItem app, int size){
            app.fileSize = size;
        }

        public static void setRating(AppItem app, int rating){
            app.rating = rating;
        }

        public static String getLink(AppItem app){
            return app.link;
        }

        public static void setPackageName(AppItem app, String packageName){
            app.packageName = packageName;
        }

        public static void setTitle(AppItem app, String title){
            app.title = title;
        }

        public static void setUrl(AppItem app, String url){
            app.url = url;
        }

        public static void setIconFile(AppItem app, String iconFile){
            app.iconFile = iconFile;
        }

        public static String getPackageName(AppItem app){
            return app.packageName;
        }

        public static String getApkName(AppItem app){
            return app.apkName;
        }

        public static void setVersionCode(AppItem app, int version){
            app.versionCode = version;
        }

        public static void setIconUrl(AppItem app, String iconUrl){
            app.iconUrl = iconUrl;
        }

        public static void setApkName(AppItem app, String apkName){
            app.apkName = apkName;
        }

        public static String getIconFile(AppItem app){
            return app.iconFile;
        }

        public static String getIconUrl(AppItem app){
            return app.iconUrl;
        }

        public static void setLink(AppItem app, String link){
            app.link = link;
        }

        public static String getTitle(AppItem app){
            return app.title;
        }

        public static void setPrice(AppItem app, int price){
            app.price = price;
        }
    }

    /**
     * An inner class, so its listeners can call startUpdate and read appDirectory and screenWidth.
     * It keeps the same list object that onFetchComplete built rather than a copy.
     */
    public class AppAdapter extends BaseAdapter{
        public final ArrayList<AppItem> items;
        public LayoutInflater inflater;

        public AppAdapter(Context context, ArrayList<AppItem> itemList){
            inflater = LayoutInflater.from(context);
            this.items = itemList;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public Object getItem(int position){
            return null;
        }

        @Override
        public long getItemId(int position){
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent){
            final ViewHolder holder;
            // A new row is inflated and its views cached in a ViewHolder in the row's tag; a
            // recycled row reuses that holder.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_app_market, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.app_title);
                holder.iconView = convertView.findViewById(R.id.app_icon);
                holder.linkButton = convertView.findViewById(R.id.link_button);
                holder.updateButton = convertView.findViewById(R.id.update_button);
                holder.detailButton = convertView.findViewById(R.id.detail_button);
                holder.qrcodeView = convertView.findViewById(R.id.qrcode_text);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Posted so the width has been measured first; the height is then set to 1.5 times the
            // width, so 200 px wide becomes 300 px high. This runs again each time a row is bound,
            // including recycled rows.
            holder.iconView.post(new Runnable(){
                @Override
                public void run(){
                    int w = holder.iconView.getWidth();
                    int h = (int) (w * 1.5);
                    holder.iconView.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                }
            });
            final AppItem entry = items.get(position);
            // The tag records which entry the row shows now, and the async icon callback compares
            // against it before it applies a bitmap.
            holder.iconView.setTag(entry);
            File localIcon = new File(appDirectory + AppItem.getIconFile(entry));
            // A cached file is decoded on the UI thread; otherwise the loader fetches from
            // iconUrl into the same file name.
            if(localIcon.exists() && localIcon.isFile()){
                holder.iconView.setImageBitmap(BitmapFactory.decodeFile(localIcon.getAbsolutePath()));
            }else{
                ImageLoader imgLoader = ImageLoader.getInstance();
                imgLoader.init();
                imgLoader.load(AppItem.getIconUrl(entry), appDirectory, AppItem.getIconFile(entry), new ImageLoader.LoadCallback(){
                    @Override
                    public void onLoaded(Bitmap bitmap, int errorCode){
                        // The load finishes asynchronously and may outlive the activity, so the
                        // bitmap is only applied while it is still alive and the row still shows
                        // this entry.
                        if(!AppHelper.isActivityAlive(AppMarketActivity.this) || holder.iconView.getTag() != entry){
                            return;
                        }
                        holder.iconView.setImageBitmap(bitmap);
                    }
                });
            }
            // Recycled rows get new tags and new listener instances each time, so a button always
            // acts on the entry currently bound to it.
            holder.titleView.setText(AppItem.getTitle(entry));
            holder.updateButton.setTag(entry);
            holder.updateButton.setOnClickListener(new UpdateClickListener());
            holder.detailButton.setTag(entry);
            holder.detailButton.setOnClickListener(new DetailClickListener());
            // The link button carries the raw link string, not the entry; LinkClickListener parses
            // it.
            holder.linkButton.setTag(AppItem.getLink(entry));
            holder.linkButton.setOnClickListener(new LinkClickListener());
            // Posted so the text view has a width. The code size is that width minus 24 dp: a 300
            // px view at density 2 gives 300 - 48 = 252 px square. The encoded text is the same
            // fixed string on every row, not data from the entry.
            holder.qrcodeView.post(new Runnable(){
                @Override
                public void run(){
                    holder.qrcodeView.setText("\u626b\u7801\u4e0b\u8f7d\uff08\u70b9\u51fb\u653e\u5927\uff09");
                    int qrW = holder.qrcodeView.getWidth() - DensityUtil.dp2px(AppMarketActivity.this, 24.0F);
                    Bitmap bm = QRCodeEncoder.syncEncodeQRCode("https://app.store.example/Ufiles/wxlink?appid=com.calsatro.phonetic&source=com.calsatro.phonetic", qrW, Color.BLACK,
                            BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo));
                    final Drawable qrDrawable = new BitmapDrawable(getResources(), bm);
                    // setCompoundDrawables uses the drawable's own bounds, so they must be set
                    // first; the code is drawn below the text.
                    qrDrawable.setBounds(0, 0, qrW, qrW);
                    holder.qrcodeView.setCompoundDrawables(null, null, null, qrDrawable);
                    holder.qrcodeView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // The dialog reuses the row's drawable and is sized to a square of 90%
                            // of screenWidth, so a 1080 px screen gives 972 x 972. Tapping outside
                            // or pressing back closes it.
                            Dialog dialog = new Dialog(AppMarketActivity.this, R.style.qrcode_dialog);
                            dialog.setContentView(R.layout.dialog_qrcode);
                            Window win = dialog.getWindow();
                            if(win != null){
                                int dw = (int) (screenWidth * 0.9);
                                win.setLayout(dw, dw);
                                win.setGravity(Gravity.CENTER);
                                win.setDimAmount(0.7f);
                            }
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);
                            ImageView imgView = dialog.findViewById(R.id.qrcode_image);
                            imgView.setImageDrawable(qrDrawable);
                            dialog.show();
                        }
                    });
                }
            });
            return convertView;
        }

        public class DetailClickListener implements View.OnClickListener{
            @Override
            public void onClick(View view){
                // Reads the entry set as the tag in getView and passes its numeric fields, which
                // are 0 for any column the server omitted.
                AppItem entry = (AppItem) view.getTag();
                AppHelper.showAppDetail(AppMarketActivity.this, entry.getUrl(), entry.getVersionCode(), entry.getFileSize(), entry.getRating(), entry.getPrice(), entry.getDownloadCount());
            }
        }


        public class UpdateClickListener implements View.OnClickListener{
            @Override
            public void onClick(View view){
                AppItem entry = (AppItem) view.getTag();
                // Passes column 0 as the download URL and the APK name as the file name;
                // startUpdate shows a toast instead if the URL is empty.
                startUpdate(entry.getUrl(), AppItem.getApkName(entry));
            }
        }


        public class LinkClickListener implements View.OnClickListener{
            @Override
            public void onClick(View view){
                Uri uri = Uri.parse((String) view.getTag());
                Intent target = new Intent(Intent.ACTION_VIEW, uri);
                // Starts the activity only when at least one activity resolves the view intent, so
                // startActivity is not called with nothing to handle it; otherwise a toast is
                // shown.
                List<ResolveInfo> resolvedList = MyApplication.getInstance().getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                if(!resolvedList.isEmpty()){
                    startActivity(target);
                }else{
                    Toast.makeText(AppMarketActivity.this, "\u60a8\u7684\u7cfb\u7edf\u6ca1\u6709\u53ef\u7528\u6d4f\u89c8\u5668\u3002", Toast.LENGTH_SHORT).show();
                }
            }
        }


        /**
         * Stored in each row's tag by getView, so recycled rows skip the findViewById lookups.
         */
        public class ViewHolder{
            public TextView titleView;
            public ImageView iconView;
            public Button linkButton;
            public Button updateButton;
            public Button detailButton;
            public TextView qrcodeView;
        }
    }
}
