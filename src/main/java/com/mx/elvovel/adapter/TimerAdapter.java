/*
 * Shows a list of TimerInfo entries: open and close times with labels, each greyed when its flag
 * is off, a repeat summary from DataHandle and a switch mirroring isUse. Toggling the switch
 * writes the new state straight into the TimerInfo tagged on it and sets isEdited, which
 * isEdited() exposes. setList supplies the data; with none set the list is empty.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.TimerInfo;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.SwitchButton;

import java.util.List;

public class TimerAdapter  extends BaseAdapter {

    private List<TimerInfo> list = null;
    private Context context = null;
    /**
     * Set to true by any switch change callback and never reset inside this class.
     */
    private boolean isEdited = false;

    public TimerAdapter(Context context){
        this.context = context;
    }

    public void setList(List<TimerInfo> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder = null;

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.timer_layout_item, null);

            mViewHolder = new ViewHolder();
            mViewHolder.text1 = (TextView)convertView.findViewById(R.id.text1);
            mViewHolder.text2 = (TextView)convertView.findViewById(R.id.text2);
            mViewHolder.text3 = (TextView)convertView.findViewById(R.id.text3);
            mViewHolder.sBtn = (com.mx.elvovel.widget.SwitchButton)convertView.findViewById(R.id.s_btn);

            // The listener is attached once per inflated row and takes the TimerInfo from the
            // switch's tag, so it updates whichever timer the row currently shows.
            mViewHolder.sBtn.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
                    // The change is written into the list's own TimerInfo object, so it does not
                    // go through setList.
                    TimerInfo info = (TimerInfo)buttonView.getTag();
                    info.setUse(isChecked);
                    isEdited = true;
                }
            });

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder)convertView.getTag();
        }

        TimerInfo info = list.get(position);

        // Labels are joined to the formatted time, so an open time yields the open-time label
        // followed by StringUtil's time string.
        mViewHolder.text1.setText("开启时间：" + StringUtil.getTimeStr(info.getOpenTime()));
        mViewHolder.text2.setText("关闭时间：" + StringUtil.getTimeStr(info.getCloseTime()));

        // Times whose flag is off are drawn in grey 0xffaaaaaa; enabled ones are drawn in black.
        if(!info.isOpen()) {
            mViewHolder.text1.setTextColor(0xffaaaaaa);
        } else {
            mViewHolder.text1.setTextColor(0xff000000);
        }

        if(!info.isClose()) {
            mViewHolder.text2.setTextColor(0xffaaaaaa);
        } else {
            mViewHolder.text2.setTextColor(0xff000000);
        }

        mViewHolder.text3.setText(DataHandle.getRepeatStr2(info));

        // The tag is set before setChecked, so any callback raised while binding writes into this
        // row's timer rather than a recycled one.
        mViewHolder.sBtn.setTag(info);
        if(info.isUse()) {
            mViewHolder.sBtn.setChecked(true, false);
        } else {
            mViewHolder.sBtn.setChecked(false, false);
        }

        return convertView;
    }


    public interface ViewCallbackListener {
        void open(TimerInfo info);
        void onRightItemClick(View v, int position);
    }

    public boolean isEdited() {
        return isEdited;
    }

    static class ViewHolder {
        private TextView text1 = null;
        private TextView text2 = null;
        private TextView text3 = null;
        private SwitchButton sBtn = null;
    }
}
