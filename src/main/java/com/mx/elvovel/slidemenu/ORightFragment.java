/*
 * Right slide-menu panel showing the user's nickname, head image and unread-comment count, with
 * buttons for messages, personal info, settings, feedback, dialing, a photo menu and exit. Once
 * views exist, initData starts the head download, fills in the nickname and requests the unread
 * count. updateView then applies one kind of change for each TYPE_ constant. New head images come
 * back in onActivityResult from the camera (the fixed file dm_head.jpg) or the gallery (a content
 * Uri), are shrunk by CompressImageUtil, and are posted as JPEG by uploadPhoto. From API 23, the
 * head download needs WRITE_EXTERNAL_STORAGE, requested with code 144 and retried in
 * onRequestPermissionsResult.
 */
package com.mx.elvovel.slidemenu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.elvovel.CommentActivity;
import com.mx.elvovel.PersonalActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.SettingActivity;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.network.PhotoUtil;
import com.mx.elvovel.util.CompressImageUtil;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.PhotoPopupMenu;
import com.mx.elvovel.widget.RoundImageView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ORightFragment extends BaseFragment {

    private RoundImageView headImg;
    private TextView textNick;
    private TextView unreadCount;//未读信息条数

    /**
     * These request codes select the branch in onActivityResult. uploadPhoto also passes the same
     * literal 1002 to PhotoUtil.postRequestWithByte.
     */
    public static final int CAMERA_WITH_DATA 			= 1001;
    public static final int PHOTO_PICKED_WITH_DATA 	    = 1002;

    /**
     * Selectors for updateView. Each value refreshes one part of the panel, and any other value
     * does nothing.
     */
    public static final int TYPE_NICK			= 1;
    public static final int TYPE_HEAD			= 2;
    public static final int TYPE_DOWNLOAD_HEAD  = 3;
    public static final int TYPE_UNREAD			= 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_right,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

    }

    private void initViews() {
        final View parent = getView();
        headImg = (RoundImageView)parent.findViewById(R.id.r_head_img);
        textNick = (TextView)parent.findViewById(R.id.r_nick);
        parent.findViewById(R.id.r_text_1).setOnClickListener(this);
        parent.findViewById(R.id.r_text_2).setOnClickListener(this);
        parent.findViewById(R.id.r_text_3).setOnClickListener(this);
        parent.findViewById(R.id.r_text_4).setOnClickListener(this);
        parent.findViewById(R.id.r_text_5).setOnClickListener(this);
        parent.findViewById(R.id.r_layout_top).setOnClickListener(this);
        parent.findViewById(R.id.r_btn_exit).setOnClickListener(this);
        headImg.setImageResource(R.drawable.per_head_default);
        unreadCount 	= (TextView)parent.findViewById(R.id.r_text_1_count);

        // initData must run after the views are bound, because updateView(TYPE_NICK) writes into
        // textNick.
        initData();
    }


    /**
     * Can be called again to reload the panel. Each call repeats the download and the unread-count
     * request.
     */
    public void initData(){
        download(); // 从服务器下载用户头像
        updateView(TYPE_NICK);
        MRequestUtil.reqCommentsUnreadCount(act);//获取意见反馈回复状态
    }

    /***
     * 修改界面中的昵称显示和头像显示
     * @param type 参数
     */
    public void updateView(int type){

        // An empty saved nickname falls back to the stored telephone, so an account without a
        // nickname shows its phone number.
        if(type == TYPE_NICK){
            // 如果存在已经保存的用户昵称则显示
            if(!StringUtil.isStringEmpty(ConfigApp.getNickName())){
                textNick.setText(ConfigApp.getNickName());
            }
            // 否则显示默认账号
            else{
                textNick.setText(ConfigApp.getTelephone());
            }
        }else if(type == TYPE_HEAD){
            // Reads the cached file elvovel_temp.mx through FileUtils. A null bitmap puts back the
            // default head.
            Bitmap bmp = FileUtils.getBitmapFromSdcard(getActivity(), "elvovel_temp.mx");
            if(bmp == null){
                headImg.setImageResource(R.drawable.per_head_default);
            }else{
                headImg.setImageBitmap(bmp);
            }
        }else if(type == TYPE_DOWNLOAD_HEAD){
            download();
        }else if(type == TYPE_UNREAD){
            // The label is capped at 99: a count of 150 shows "(99)", 7 shows "(7)", and 0 hides
            // the label.
            if(MainLogic.getIns().getUnReadCount()==0){
                unreadCount.setVisibility(View.GONE);
            }else{
                unreadCount.setVisibility(View.VISIBLE);
                if(MainLogic.getIns().getUnReadCount()>99)
                    unreadCount.setText("(99)");
                else
                    unreadCount.setText("("+MainLogic.getIns().getUnReadCount()+")");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.r_layout_top://拍照
            {
                new PhotoPopupMenu(act).show(v);
            }

            break;
            case R.id.r_text_1://我的消息
            {
                // Opening messages clears the badge locally: the label is hidden and MainLogic's
                // unread count is set to 0 right away.
                Intent	intentMsg = new Intent(act, CommentActivity.class);
                intentMsg.putExtra("unread",true);
                act.startActivity(intentMsg);
                act.actZoomIn();
                unreadCount.setVisibility(View.GONE);
                MainLogic.getIns().setUnReadCount(0);
            }
            break;
            case R.id.r_text_2://个人信息
            {
                Intent	intentM4 = new Intent(act, PersonalActivity.class);
                // Started for a result with request code 110, so the host activity receives what
                // the personal screen returns.
                act.startActivityForResult(intentM4, 110);
                act.actZoomIn();
            }
            break;
            case R.id.r_text_3://设置
            {
                Intent  intent3  =  new Intent(act,SettingActivity.class);
                act.startActivity(intent3);
                act.actZoomIn();
            }
            break;
            case R.id.r_text_4://反馈
            {
                // Opens the feedback screen, then attaches the telephone and nickname as contact
                // entries, creating the UserInfo or contact map when absent, and pushes them with
                // updateUserInfo.
                FeedbackAgent agent = new FeedbackAgent(act);
                agent.startFeedbackActivity();
                UserInfo info = agent.getUserInfo();
                if(info==null){
                    info = new UserInfo();
                }
                Map<String, String> contact = info.getContact();
                if(contact==null){
                    contact = new HashMap<>();
                }
                contact.put("UserName", ConfigApp.getTelephone());
                contact.put("NickName", ConfigApp.getNickName());
                info.setContact(contact);
                agent.setUserInfo(info);
                agent.updateUserInfo();
            }
            break;
            case R.id.r_text_5:
            {
                // showDialTip ignores the view it is given.
                showDialTip(v);
            }
            break;
            case R.id.r_btn_exit://退出
            {
                // Exit shows a progress dialog and leaves the rest of the logout to the activity
                // as message 72.
                act.showProgressDialog(null);
                act.sendHandlerMessage(72, null);
            }
            break;
        }

        super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {
            case CAMERA_WITH_DATA:
            {
                // The decode runs 500 ms later through a Handler bound to the calling thread's
                // Looper, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BitmapFactory.Options options=new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            options.inInputShareable = true;
                            options.inPurgeable = true;
                            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving
                            // the bitmap's memory.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getSDCardPath()+"/"+"dm_head.jpg", options);
                            if (bitmap != null) {
                                int degree = 0;
                                // The degree read from the same file is passed to getSmallBitmap.
                                // Gallery picks always pass 0.
                                degree = CompressImageUtil.readPictureDegree(FileUtils.getSDCardPath()+"/"+"dm_head.jpg");
                                uploadPhoto(CompressImageUtil.getSmallBitmap(bitmap, degree, act));
                                // clearSdcardCache runs only after a successful decode. Any
                                // exception is logged and the photo is dropped.
                                CompressImageUtil.clearSdcardCache();
                            }
                        } catch (Exception e) {
                            LogUtil.e("CAMERA_WITH_DATA e:" + e.toString());
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
            break;
            case PHOTO_PICKED_WITH_DATA:// 调用Gallery返回的
            {
                // When no Intent comes back, nothing is scheduled.
                if(data == null)
                    return;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Uri selectedImageUri = data.getData();
                        if (selectedImageUri != null) {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = false;
                                options.inInputShareable = true;
                                options.inPurgeable = true;
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                InputStream in = act.getContentResolver()
                                        .openInputStream(selectedImageUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                                if (bitmap != null) {
                                    uploadPhoto(CompressImageUtil.getSmallBitmap(bitmap, 0, act));
                                }
                            } catch (Exception e) {
                                LogUtil.e("PHOTO_PICKED_WITH_DATA e:" + e.toString());
                                e.printStackTrace();
                            }
                        }
                    }
                }, 500);
            }
            break;
        }

    }




    /**
     * 更换头像
     */
    private void uploadPhoto(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compressed at JPEG quality 50. The bytes are posted along with a map holding one fixed
        // fileName entry.
        bitmap.compress(Bitmap.CompressFormat.JPEG,50,os);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fileName", "xx");
        byte[] b1 = os.toByteArray();
        // The head path embeds ConfigApp.getUid() and matches the one download uses, so an upload
        // replaces what later downloads fetch.
        String url = "http://api.vendor.example:8081/APIServer/v1/user/"+ConfigApp.getUid()+"/head";
        PhotoUtil.postRequestWithByte(url, map, b1, 1002,act);
    }

    /**
     * 下载个人头像
     */
    private void download() {
        String url = "http://api.vendor.example:8081/APIServer/v1/user/"+ConfigApp.getUid()+"/head";

        // From API 23, storage permission is checked at run time. Below that, the download starts
        // directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (AndPermission.hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                PhotoUtil.downloadHead(url, 1003,act);
            } else {
                // Without the permission, the download is not started here. It runs only from
                // onRequestPermissionsResult once code 144 is granted.
                AndPermission.with(this)
                        .requestCode(144)
                        .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                        .send();
                Log.i("XX", "get qu2222222222222222");
            }
        }
        else{
            PhotoUtil.downloadHead(url, 1003,act);
        }

    }

    @Override

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are routed through AndPermission. Only code 144 triggers the download, and a
        // denial does nothing, leaving the default head image.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults,new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, List<String> grantPermissions) {
                // 申请成功。
                if (requestCode == 144){
                    String url = "http://api.vendor.example:8081/APIServer/v1/user/"+ConfigApp.getUid()+"/head";
                    PhotoUtil.downloadHead(url, 1003,act);
                    Log.i("XX", "get quy11111111111111111");
                }
            }


            @Override
            public void onFailed(int requestCode, List<String> deniedPermissions) {

            }
        });

    }

    /**
     * 弹出拨号提示框 dialPhone 点击控件
     */
    private void showDialTip(View dialPhone) {
        // The view parameter is unused; the dial prompt is handed to the activity as message -88.
        act.sendHandlerMessage(-88, null);
    }

    /**
     * Resets the panel to its default look without touching ConfigApp or MainLogic. A later
     * initData call fills it again.
     */
    public void resetView(){
        headImg.setImageResource(R.drawable.per_head_default);
        textNick.setText("");
        unreadCount.setVisibility(View.GONE);
    }
}
