/*
 * Payment screen that turns a pay page address for the current user and book into a QR code image,
 * with a back button that closes it.
 */
package com.calsatro.phonetic.alipay;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatro.phonetic.BaseActivity;
import com.calsatro.phonetic.R;
import com.calsatro.phonetic.application.MyApplication;
import com.google.zxing.QRCodeEncoder;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/** Pay by scanning: a QR code of the back end's pay page for this user and book. */
@ContentView(R.layout.activity_pay_qrcode)
public class PayByQrcodeActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    private TextView title_tv;
    @ViewInject(R.id.qrcode_iv)
    private ImageView qrcode_iv;

    @Override
    protected void initView() {
        title_tv.setText("扫码支付");
        // For user 5 and book 12 the text is server_url followed by paypage?userid=5&bookid=12.
        String page = MyApplication.server_url + "paypage?userid=" + MyApplication.m_User.m_ID
                + "&bookid=" + MyApplication.m_User.m_CurBookid;
        // Encoded at 480 pixels in black, with null as the last argument, and shown at once in
        // initView.
        qrcode_iv.setImageBitmap(QRCodeEncoder.syncEncodeQRCode(page, 480, Color.BLACK, null));
    }

    @Event(R.id.left_ll)
    private void back(View view) {
        finish();
    }
}
