/*
 * Shows who can use the current device. The member list comes from DataHandle for the device held
 * by ApLogic. The signed-in user, whose phone and nickname come from ConfigApp, is taken out of
 * that list and shown either in a header (role "master") or as the first row. The constructor
 * inflates the layout, then initComp picks one of two list views by role and binds the users list
 * to a single adapter, and updateView refills that same list. A row's right-item click opens a
 * confirm popup whose OK sends a delete request for that user, and the back button slides the view
 * out through BaseRelativeLayout.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.adapter.ApPowerAdapter;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.logic.ApLogic;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.MyPopupMenu;
import com.mx.elvovel.widget.SwipeDelListView;

import java.util.ArrayList;
import java.util.List;

public class ApPowerView extends BaseRelativeLayout {
    private ApPowerAdapter adapter;
    private SwipeDelListView listView;
    private BaseActivity context;
    /**
     * Passed to the adapter at construction and again through setList in updateView. The adapter's
     * click positions are read back from this list, so the list and the adapter rows must stay in
     * the same order.
     */
    private List<User> users = new ArrayList<>();
    private View headView;
    private ListView listView2;

    public ApPowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(
                R.color.bgcolor_1));

        // The cast requires the hosting context to be a BaseActivity, which is later used for
        // strings, the popup and the progress dialog.
        this.context = (BaseActivity) context;
        LayoutInflater.from(context).inflate(R.layout.ap_power_layout, this);
        initComp();
    }

    private void initComp() {
        findViewById(R.id.back_id).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRightOut();
                    }
                }
        );
        adapter = new ApPowerAdapter(context, users);
        listView2 = (ListView) findViewById(R.id.ap_power_listview_id_2);
        listView = (SwipeDelListView)this.findViewById(R.id.ap_power_listview_id);
        headView = this.findViewById(R.id.head_layout);

        // The role decides the layout. A master gets the swipe list plus a header holding its own
        // details, and anyone else gets the plain list with themselves as row 0. updateView reads
        // the header visibility set here back as the master flag.
        if("master".equals(ApLogic.getIns().getDevice().getUserRole())) {
            listView.setVisibility(View.VISIBLE);
            listView2.setVisibility(View.GONE);
            listView.setAdapter(adapter);
            headView.setVisibility(View.VISIBLE);
            addSelf(true);
        }else{
            listView2.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            listView2.setAdapter(adapter);
            headView.setVisibility(View.GONE);
            addSelf(false);
        }
        adapter.notifyDataSetChanged();

        this.adapter.setOnRightItemClickListener(new ApPowerAdapter.onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // The position comes from the adapter, so for a non-master, position 0 is the self
                // row built in addSelf.
                showDialogDel(users.get(position));
            }
        });
    }

    public void updateView(){
        // With no current device nothing is refreshed. A null list from DataHandle keeps the
        // previous entries instead of emptying the view.
        if(ApLogic.getIns().getDevice() != null) {
            List<User> list = DataHandle.getUserByDevice(ApLogic.getIns().getDevice().getProductId(),ApLogic.getIns().getDevice().getDeviceId());
            if (list != null) {
                users.clear();
                users.addAll(list);
            }
            LogUtil.d("updateView() users.size="+users.size());
            // Reloaded data can contain the signed-in user again, so addSelf runs after each
            // reload to move them back into the header or into row 0.
            addSelf(headView.getVisibility() == VISIBLE);
            adapter.setList(users);
            listView.handHideRight();
            adapter.notifyDataSetChanged();
        }

    }

    private void showDialogDel( final User user) {
        final MyPopupMenu popup = new MyPopupMenu(context, MyPopupMenu.TYPE_FROM_POWER_MANAGER, this);
        popup.setOkText(context.getString(R.string.shanchu));
        popup.setTitle(context.getString(R.string.quedingshanchuma));
        popup.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // Shown just before the request goes out, and nothing in this class hides it
                // again.
                context.showProgressDialog(null);
                MRequestUtil
                        .reqPowerDelete(user.getUserId(), ApLogic.getIns().getDevice().getDeviceId(),ApLogic.getIns()
                                .getDevice().getProductId(), context);
            }
        });
        popup.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    private void addSelf(boolean isMaster){
        // Removes at most the first entry whose phone equals the signed-in phone, and the break
        // stops the loop right after the removal, so the cached size never indexes past the
        // shorter list. Example: [A, Self, C] becomes [A, C], and for a non-master it then becomes
        // [Self, A, C].
        synchronized (users){
            int size = users.size();
            for (int i = 0;i<size;i++){
                User other = users.get(i);
                if(ConfigApp.getTelephone().equals(other.getTelePhone())){
                    users.remove(i);
                    break;
                }
            }
        }

        if(!isMaster){
            // The self row is a new User with only the nickname and phone set.
            final User user = new User();
            user.setNickName(ConfigApp.getNickName());
            user.setTelePhone(ConfigApp.getTelephone());
            users.add(0,user);
        }else{
            TextView text1 =  (TextView) headView.findViewById(R.id.text1);
            TextView text2 =  (TextView) headView.findViewById(R.id.text2);
            text2.setText(ConfigApp.getTelephone());
            // An empty nickname hides the name line, leaving only the phone.
            if(StringUtil.isStringEmpty(ConfigApp.getNickName())){
                text1.setVisibility(GONE);
            }else{
                text1.setVisibility(VISIBLE);
                text1.setText(ConfigApp.getNickName());
            }
        }
    }
}
