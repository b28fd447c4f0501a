/*
 * Lets the user type a recommendation and post it to one of four social platforms through
 * ShareSDK, with one image button per platform. onCreateView binds the text field and the buttons,
 * and onClick builds the share parameters for the chosen platform from the current text, then
 * calls share with this fragment as the action listener. The SDK answers through onCancel,
 * onComplete or onError, which turn share outcomes into messages relayed via UIHandler to
 * handleMessage. handleMessage then shows the matching toast. The text field is read at click
 * time, so each share carries whatever is typed then, an empty string included.
 */
package com.zalvazo.smartwristband.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

public class RecommendFragment extends CustomFragment implements View.OnClickListener, PlatformActionListener,
        Handler.Callback {
    /**
     * Message codes that carry share outcomes from the listener callbacks to handleMessage; each
     * callback and its case in handleMessage must use the same code.
     */
    private static final int MSG_AUTH_ERROR = 4;

    /**
     * Compared only against menu item ids in onOptionsItemSelected, so sharing the value 3 with
     * MSG_AUTH_CANCEL does not mix the two switches.
     */
    private static final int MENU_TIME = 3;

    private static final int MSG_AUTH_CANCEL = 3;

    private static final int MSG_AUTH_COMPLETE = 5;

    private EditText mRecommendEt;

    private View view;

    private ImageButton mRecommentSinaWeibo, mRecommentWeiXin, mRecommentTencentWeibo, mRecommentTencentQq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout parameters declared on the XML root are not
        // applied.
        view = inflater.inflate(R.layout.recommend_layout, null);
        // All four buttons below route to onClick, which tells them apart by view id.
        mRecommendEt = (EditText) view.findViewById(R.id.recommend_et);
        mRecommentSinaWeibo = (ImageButton) view.findViewById(R.id.recommend_sina_weibo);
        mRecommentSinaWeibo.setOnClickListener(this);
        mRecommentWeiXin = (ImageButton) view.findViewById(R.id.recommend_tencent_weixin);
        mRecommentWeiXin.setOnClickListener(this);
        mRecommentTencentWeibo = (ImageButton) view.findViewById(R.id.recommend_tencent_weibo);
        mRecommentTencentWeibo.setOnClickListener(this);
        mRecommentTencentQq = (ImageButton) view.findViewById(R.id.recommend_tencent_qq);
        mRecommentTencentQq.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // An item with id MENU_TIME posts the typed text to Sina Weibo exactly as the Sina Weibo
        // button does; every item, handled or not, is still passed on to the superclass.
        switch (item.getItemId()) {
            case MENU_TIME:
                SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
                sp.text = mRecommendEt.getText().toString();
                Platform weibo = ShareSDK.getPlatform(hostActivity, SinaWeibo.NAME);
                weibo.setPlatformActionListener(this); // 设置分享事件回调
                weibo.share(sp);

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the title here rather than in onCreateView reapplies it each time the fragment
        // returns to the foreground.
        setTitle(R.string.recommend);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Each case builds the ShareParams type of its own platform and registers this fragment as
        // listener before calling share, so the outcome reaches onCancel, onComplete or onError.
        switch (v.getId()) {
            case R.id.recommend_sina_weibo:
                SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
                sp.text = mRecommendEt.getText().toString();
                Platform weibo = ShareSDK.getPlatform(hostActivity, SinaWeibo.NAME);
                weibo.setPlatformActionListener(this); // 设置分享事件回调
                weibo.share(sp);
                break;
            case R.id.recommend_tencent_weixin:
                // WeChat Moments also gets a title from resources, and its platform is looked up
                // by a literal name rather than a NAME constant.
                WechatMoments.ShareParams wechatMoments = new WechatMoments.ShareParams();
                wechatMoments.title = hostActivity.getResources().getString(R.string.recommend_weixin_title);
                wechatMoments.text = mRecommendEt.getText().toString();
                wechatMoments.shareType = 1;
                Platform weixin = ShareSDK.getPlatform(hostActivity, "WechatMoments");
                weixin.setPlatformActionListener(this); // 设置分享事件回调
                weixin.share(wechatMoments);
                break;
            case R.id.recommend_tencent_weibo:
                TencentWeibo.ShareParams tencentsp = new TencentWeibo.ShareParams();
                tencentsp.text = mRecommendEt.getText().toString();
                Platform tencentweibo = ShareSDK.getPlatform(hostActivity, TencentWeibo.NAME);
                tencentweibo.setPlatformActionListener(this); // 设置分享事件回调
                tencentweibo.share(tencentsp);
                break;
            case R.id.recommend_tencent_qq:
                // The QZone share carries a title, a link for that title, and a site name and site
                // link in addition to the text.
                QZone.ShareParams qqsp = new QZone.ShareParams();
                qqsp.text = mRecommendEt.getText().toString();
                qqsp.setTitle("Vigor智能手环");
                qqsp.setTitleUrl("http://www.vendor.example"); // 标题的超链接
                qqsp.setSite("Vigor智能手环");
                qqsp.setSiteUrl("http://www.vendor.example/Wrist/mobile/download.htm");
                Platform qqweibo = ShareSDK.getPlatform(hostActivity, QZone.NAME);
                qqweibo.setPlatformActionListener(this); // 设置分享事件回调
                qqweibo.share(qqsp);
            default:
                break;
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Only share actions are reported; cancellations of any other platform action are ignored.
        if (action == Platform.ACTION_SHARE) {
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        if (action == Platform.ACTION_SHARE) {
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        if (action == Platform.ACTION_SHARE) {
            // The throwable travels in msg.obj so handleMessage can pick a toast from its class.
            Message msg = new Message();
            msg.what = MSG_AUTH_ERROR;
            msg.obj = t;
            UIHandler.sendMessage(msg, this);
        }
        // The stack trace is printed for every action, not only shares.
        t.printStackTrace();

    }

    /**
     * Receives the codes relayed through UIHandler and only shows toasts; returning false leaves
     * the message open to further handling under Handler.Callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUTH_CANCEL: {
                // 取消授权
                Toast.makeText(hostActivity, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
            }
                break;
            case MSG_AUTH_ERROR: {
                // 授权失败
                if ("WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())) {
                    Toast.makeText(hostActivity, R.string.wechat_client_inavailable, Toast.LENGTH_SHORT).show();
                } else if ("WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName())) {
                    Toast.makeText(hostActivity, R.string.wechat_client_inavailable, Toast.LENGTH_SHORT).show();
                } else {
                    // 授权失败
                    Toast.makeText(hostActivity, R.string.auth_error, Toast.LENGTH_SHORT).show();
                }
            }
                break;
            case MSG_AUTH_COMPLETE: {
                // 授权成功
                Toast.makeText(hostActivity, R.string.recommend_success, Toast.LENGTH_SHORT).show();
            }
                break;
        }

        return false;
    }

}
