/*
 * Builds and shows a centred popup list in its constructor. The index selected is the only
 * changing state, shared by the adapter's row colouring, the row tap that moves it and the confirm
 * button that reads it. Names and codes are paired by index, and the row count is the shorter
 * array's length, so a length mismatch never reads past either array.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.elvovel.R;

/**
 * Centred list of countries with their dialling codes (R.array.countrys and the parallel
 * R.array.country_code, codes without "+"). The constructor shows it. A tapped row becomes the
 * marked one; btn_right reports the marked row through MCallBack and closes, btn_left only closes.
 */
public class CountrySelector extends PopupWindow {

    /**
     * Gets the chosen name, its code without "+", and its row index, which can be passed back as
     * selectedIndex to open the list on the same row.
     */
    public interface MCallBack {
        void select(String country, String code, int index);
    }

    private String[] countrys;
    private String[] codes;
    /**
     * Row index of the marked country; -1 or any out-of-range value marks no row, and confirm then
     * reports nothing.
     */
    private int selected;

    public CountrySelector(Context ctx, int selectedIndex, TextView anchor, final MCallBack cb) {
        super(ctx);
        countrys = ctx.getResources().getStringArray(R.array.countrys);
        codes = ctx.getResources().getStringArray(R.array.country_code);
        selected = selectedIndex;
        View view = LayoutInflater.from(ctx).inflate(R.layout.country_selector_layout, null);
        ListView list = (ListView) view.findViewById(R.id.list_view_id);
        // Final so the click listeners below can redraw it.
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return Math.min(countrys.length, codes.length);
            }

            @Override
            public Object getItem(int position) {
                return countrys[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so both texts and the colour are set on every call; only the
                // colour depends on selected.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_selector_item, parent, false);
                }
                TextView text1 = (TextView) convertView.findViewById(R.id.text_1);
                TextView text2 = (TextView) convertView.findViewById(R.id.text_2);
                text1.setText(countrys[position]);
                text2.setText("+" + codes[position]);
                // The marked row is blue, the others black.
                int color = position == selected ? Color.parseColor("#1e90ff") : Color.BLACK;
                text1.setTextColor(color);
                text2.setTextColor(color);
                return convertView;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selected = position;
                // Redraws the visible rows so the old mark loses its colour and the new one gains
                // it; the popup stays open.
                adapter.notifyDataSetChanged();
            }
        });
        // Scrolls to the starting row only when it is a real row.
        if (selected >= 0 && selected < adapter.getCount()) {
            list.setSelection(selected);
        }
        view.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the popup closes even when no row is marked.
                dismiss();
                if (selected >= 0 && selected < adapter.getCount()) {
                    cb.select(countrys[selected], codes[selected], selected);
                }
            }
        });

        setContentView(view);
        setWidth((int) ctx.getResources().getDimension(R.dimen.country_selector_w));
        setHeight((int) ctx.getResources().getDimension(R.dimen.country_selector_h));
        // Focusable lets the list take touches and the back key; with outside touch on, a tap
        // beyond the popup dismisses it, which needs a background drawable to be set.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
