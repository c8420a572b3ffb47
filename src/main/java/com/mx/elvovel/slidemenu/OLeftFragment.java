/*
 * Left slide-menu panel with a row of top buttons, the touYingText label and an expandable device
 * list built from MainLogic. updateView copies MainLogic's otree and device lists into the team
 * groups and gives them to MyExpandAdapter. The adapter also holds a delete-mark group/child
 * position that the click handlers share. A long press marks or unmarks one child, and the next
 * plain child click only clears that mark. An unmarked child click either opens a device screen
 * (group type 3) or selects the device on MainLogic and posts message 53.
 */
package com.mx.elvovel.slidemenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mx.elvovel.CaptureActivity;
import com.mx.elvovel.DeviceApActivity;
import com.mx.elvovel.DeviceXfActivity;
import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.TouYingActivity;
import com.mx.elvovel.adapter.MyExpandAdapter;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.TeamInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;

import java.util.ArrayList;
import java.util.List;

public class OLeftFragment extends BaseFragment {

    /**
     * Must be set before any child outside a type-3 group is clicked, because that path calls
     * menu.showContent() without a null check.
     */
    public void setMenu(SlidingMenu menu) {
        this.menu = menu;
    }

    private SlidingMenu menu;
    private ExpandableListView expandListView;

    private TextView 	touYingText;//投影

    private MyExpandAdapter mExpandAdapter;

    /**
     * The same list object is shared with mExpandAdapter. updateView clears and refills it in
     * place. After destroy sets it to null, updateView skips the rebuild.
     */
    private List<TeamInfo> team = new ArrayList<TeamInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so container gives the root view no layout params.
        return inflater.inflate(R.layout.fragment_left,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound here rather than in onCreateView because initViews reads them through
        // getView(), which is only set after onCreateView returns.
        initViews();

    }

    private void initViews() {
        final View parent = getView();

        touYingText 		= (TextView)parent.findViewById(R.id.l_top_touying);
        // Every top button routes to this fragment's onClick, which ends by calling
        // BaseFragment.onClick.
        parent.findViewById(R.id.l_top_text1).setOnClickListener(this);
        parent.findViewById(R.id.l_top_text2).setOnClickListener(this);
        parent.findViewById(R.id.l_top_text3).setOnClickListener(this);
        parent.findViewById(R.id.l_top_text4).setOnClickListener(this);
        parent.findViewById(R.id.l_top_text5).setOnClickListener(this);
        touYingText.setOnClickListener(this);

        expandListView = (ExpandableListView)parent.findViewById(R.id.l_expand_listview);
        // The adapter starts with the empty team list, so groups appear only after updateView
        // runs.
        mExpandAdapter = new MyExpandAdapter(act);
        mExpandAdapter.setTeam(team);
        expandListView.setAdapter(mExpandAdapter);

        /***点击分组不折叠*****/
        expandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View view,
                                        int groupPosition, long id) {
                // Returning true consumes group clicks, so groups can never be collapsed or
                // expanded by tapping. updateView expands them itself.
                return true;
            }
        });

        expandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Both positions set means a long press left a child marked. This click only
                // clears the mark and redraws, and it opens nothing.
                if(mExpandAdapter.getDelChildPos()!=-1 && mExpandAdapter.getDelGroupPos()!=-1){
                    mExpandAdapter.setDelChildPos(-1);
                    mExpandAdapter.setDelGroupPos(-1);
                    mExpandAdapter.notifyDataSetChanged();
                }else{
                    DeviceInfo info = team.get(groupPosition).getOtrees().get(childPosition);
                    // Type 3 is the group updateView builds from MainLogic's devices list. The
                    // product type picks the screen: "purifier" opens DeviceApActivity, "new_air"
                    // opens DeviceXfActivity, and any other value consumes the click with no
                    // action.
                    if(team.get(groupPosition).getType()==3 ){
                        Intent intent = new Intent();
                        if("purifier".equals(info.getProductType())) {
                            intent.setClass(act, DeviceApActivity.class);
                        }else if("new_air".equals(info.getProductType())) {
                            intent.setClass(act, DeviceXfActivity.class);
                        }
                        else{
                            return true;
                        }
                        intent.putExtra("deviceInfo", info);
                        // Request code 1000 lets the host activity's onActivityResult tell this
                        // screen's result apart from others.
                        act.startActivityForResult(intent, 1000);
                        act.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }
                    else if(info!=null) {
                        menu.showContent();
                        MainLogic.getIns().setDeviceInfo(info);
                        act.sendHandlerMessageDelayed(53, 600L);
                    }
                }

                return true;
            }
        });

        expandListView.setOnItemLongClickListener(new MyListener());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Besides opening NetConnectActivity, this sets MainLogic's add-to-main type to 60 and
            // posts message 91 after 500 ms.
            case R.id.l_top_text1://联网
            {
                Intent intent  =  new Intent(act,NetConnectActivity.class);
                act.startActivity(intent);
                MainLogic.getIns().setAddToMainType(60);
                act.actZoomIn();
                act.sendHandlerMessageDelayed(91, 500L);
            }
            break;
            case R.id.l_top_text2://扫一扫
            {
                Intent intent  =  new Intent(act,CaptureActivity.class);
                act.startActivity(intent);
                act.actZoomIn();
            }
            break;
            case R.id.l_top_text3:
                act.showMToast(act.getString(R.string.no_use_tip));
                break;
            // text3 and text4 behave identically: both only show the no_use_tip toast.
            case R.id.l_top_text4:
                act.showMToast(act.getString(R.string.no_use_tip));
                break;
            case R.id.l_top_text5://刷新列表
            {
                // The progress dialog is shown before MRequestUtil.reqDeviceList is called. This
                // method never dismisses it.
                act.showProgressDialog(null);
                MRequestUtil.reqDeviceList(act);
            }
            break;
            case R.id.l_top_touying://投影
            {
                Intent intent  =  new Intent(act, TouYingActivity.class);
                act.startActivity(intent);
                act.actZoomIn();
            }
            break;
        }

        // Base handling runs after the local switch for every click, including ids that match no
        // case.
        super.onClick(v);
    }



    /**
     * 有投影的话，显示投影文字信息
     */
    public void updateTouYing(){
        // The label shows when the combined count of touying and screen devices is non-zero. For
        // example, 2 touying plus 1 screen device fills touying_tip_1 with 3. A zero total hides
        // the label and stops the fade.
        if((MainLogic.getIns().getTouYingDevices()!=null || MainLogic.getIns().getTouYingDevices()!=null)
                && (MainLogic.getIns().getTouYingDevices().size()+MainLogic.getIns().getScreenDevices().size() != 0)){
            touYingText.setVisibility(View.VISIBLE);
            touYingText.setText(String.format(act.getString(R.string.touying_tip_1),MainLogic.getIns().getTouYingDevices().size()+MainLogic.getIns().getScreenDevices().size()));
            // The alpha fades from 0.9 to 0.2 over 2000 ms and then back, repeating until the else
            // branch clears it.
            AlphaAnimation animation = new AlphaAnimation(0.9f,0.2f);
            animation.setDuration(2000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.start();
            touYingText.setAnimation(animation);
        }
        else{
            touYingText.setVisibility(View.GONE);
            touYingText.clearAnimation();
        }
    }



    public void updateView() {
        // Holds the monitor of MainLogic's otree list during both copies, so the rebuild is
        // serialized with any other code that synchronizes on that list.
        synchronized (MainLogic.getIns().getOtrees()) {
            if (team != null) {
                team.clear();
                // New lists are made on each call, so every TeamInfo holds copies rather than
                // MainLogic's own lists.
                List<DeviceInfo> otrees = new ArrayList<DeviceInfo>();
                List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
                otrees.clear();
                if (MainLogic.getIns().getOtrees() != null)
                    otrees.addAll(MainLogic.getIns().getOtrees());
                devices.clear();
                if (MainLogic.getIns().getDevices() != null)
                    devices.addAll(MainLogic.getIns().getDevices());

                // An empty source produces no group, so group indices shift. With no otrees, the
                // type-3 device group becomes index 0, and click handlers must read the type
                // rather than assume a position.
                if(otrees.size() != 0){
                    TeamInfo info = new TeamInfo();
                    info.setTitle(act.getString(R.string.kongqishu));
                    info.setType(2);
                    info.setOtrees(otrees);
                    team.add(info);
                }
                if(devices.size() != 0){
                    TeamInfo info = new TeamInfo();
                    info.setTitle(act.getString(R.string.dianqishebei));
                    info.setType(3);
                    info.setOtrees(devices);
                    team.add(info);
                }


                // Every group is expanded here because group clicks are consumed and cannot expand
                // them.
                mExpandAdapter.setTeam(team);
                for (int i = 0; i < team.size(); i++) {
                    expandListView.expandGroup(i);
                }
                mExpandAdapter.notifyDataSetChanged();
            }
        }
    }


    public void refresh() {
        // Redraws with the current team list without rebuilding it from MainLogic.
        mExpandAdapter.notifyDataSetChanged();
    }

    public void destroy() {
        // Once team is null, the child-click and long-press handlers, which index team directly,
        // must no longer be reachable.
        if (team != null) {
            team.clear();
            team = null;
        }
    }


    private class MyListener implements  AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v,
                                       int position, long id) {

            // The group and child positions come from tags on the pressed view. If either tag is
            // missing, nothing changes, but the press is still consumed by returning true.
            Object obj1 = v.getTag(R.id.home_left_text_id1);
            Object obj2 = v.getTag(R.id.home_left_text_id2);
            if(obj1!=null && obj2!=null){
                int mGroupPosition = (Integer) obj1;
                int mChildPosition = (Integer) obj2;
                final DeviceInfo info = team.get(mGroupPosition).getOtrees().get(mChildPosition);
                if(info!=null){
                    // Long-pressing the already-marked child unmarks it, and pressing any other
                    // child moves the mark there, so at most one child is marked at a time.
                    if(mExpandAdapter.getDelGroupPos()==mGroupPosition && mExpandAdapter.getDelChildPos()==mChildPosition){
                        mExpandAdapter.setDelChildPos(-1);
                        mExpandAdapter.setDelGroupPos(-1);
                    }else{
                        mExpandAdapter.setDelChildPos(mChildPosition);
                        mExpandAdapter.setDelGroupPos(mGroupPosition);
                    }
                    mExpandAdapter.notifyDataSetChanged();
                }
            }

            return true;
        }
    }
}
