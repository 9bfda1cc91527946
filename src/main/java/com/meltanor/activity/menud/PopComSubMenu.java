/*
 * Provides a drop-down category menu anchored below the host activity's title view, listing eight
 * main kinds; a kind that has sub-kinds expands in place into a nested list. Picking a kind
 * without sub-kinds, or any row of the nested list, dismisses the window and reports the chosen
 * name and fid through the abstract onPopCallBack, which a subclass implements. The inflated
 * layout and the main adapter are made once in the constructor, while the PopupWindow itself is
 * built lazily by showPopupWindow and built again after unbindPopUpWindows. Sub-kind lists come
 * from DataManager, looked up by main kind name.
 */
package com.meltanor.activity.menud;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltanor.R;
import com.meltanor.entity.DataChannel.DataChannelItemSub;
import com.meltanor.entity.DataManager;

import java.util.ArrayList;

public abstract class PopComSubMenu
{
    /**
     * NAMES and ICONS are parallel arrays: getView uses the same position for both, so ICONS[i] is
     * the icon for NAMES[i] and the two lengths must stay equal.
     */
    public static final String[] NAMES = new String[]
    { "女装", "男装", "美妆", "鞋包", "母婴", "居家", "数码", "美食", };

    public static final int[] ICONS = new int[]
    {
            R.drawable.btn_nvzhuang,
            R.drawable.btn_nanzhuang,
            R.drawable.btn_meizhuang,
            R.drawable.btn_xiebao,
            R.drawable.btn_muying,
            R.drawable.btn_jujia,
            R.drawable.btn_shuma,
            R.drawable.btn_meishi
    };

    private Activity mContext;
    private LvAdapter mMainListAdapter;
    private PopupWindow mPopupWindow;
    private View mLayout;
    /**
     * The kind to expand on first display; it is cleared as soon as its row is rendered.
     */
    private String mInitKindName;

    public PopComSubMenu(Activity context, String kindName)
    {
        mContext = context;
        mInitKindName = kindName;
        mLayout = LayoutInflater.from(context).inflate(R.layout.pop_com_kind,
                null);
        ListView lv = (ListView) mLayout.findViewById(R.id.listView1);
        mMainListAdapter = new LvAdapter();
        lv.setAdapter(mMainListAdapter);
        lv.setOnItemClickListener(mMainListAdapter);
    }

    /**
     * The height is two thirds of the screen in integer arithmetic: 1920 px gives 1920 / 3 * 2 =
     * 1280, while 1000 px gives 333 * 2 = 666. With outside touch and focus enabled, a tap outside
     * the window closes it.
     */
    private void initPopupWindow()
    {
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        mPopupWindow = new PopupWindow(mLayout, LayoutParams.MATCH_PARENT,
                height / 3 * 2);
        mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(
                R.color.ban_tou_ming));
        mPopupWindow.update();
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The window is created on the first call only, and it is shown only when not already visible,
     * so repeated calls do not re-anchor it; the host layout must contain R.id.tvTitle.
     */
    public void showPopupWindow()
    {
        if (mPopupWindow == null)
        {
            initPopupWindow();
        }
        if (!mPopupWindow.isShowing())
        {
            View view = mContext.findViewById(R.id.tvTitle);
            mPopupWindow.showAsDropDown(view, 0, 0);
        }

    }

    /**
     * Drops the reference without dismissing, so isShowing and dismiss then treat the menu as
     * closed, and the next showPopupWindow builds a new window around mLayout.
     */
    public void unbindPopUpWindows()
    {
        mPopupWindow = null;
    }

    public boolean isShowing()
    {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void dismiss()
    {
        if (mPopupWindow != null)
        {
            if (mPopupWindow.isShowing())
            {
                mPopupWindow.dismiss();
            }
        }
    }

    public abstract void onPopCallBack(String kindName, String kindFid);

    private class LvAdapter extends BaseAdapter implements OnItemClickListener
    {
        /**
         * Position of the expanded main row; -1 means no row is expanded.
         */
        private int currentSelect = -1;
        /**
         * A single nested adapter is shared, and only the row at currentSelect attaches it to its
         * inner list.
         */
        private BottomListAdapter adapter = new BottomListAdapter();

        @Override
        public int getCount()
        {
            return NAMES.length;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View layout = LayoutInflater.from(mContext).inflate(
                    R.layout.pop_com_menu_item, null);
            TextView tv = (TextView) layout.findViewById(R.id.tvItem);
            ImageView ivLeft = (ImageView) layout.findViewById(R.id.imageView1);
            ImageView ivRight = (ImageView) layout.findViewById(R.id.imageView2);
            String text = NAMES[position];
            // The first render of the initial kind's row makes it the selected row; clearing
            // mInitKindName lets later renders follow clicks instead of snapping back to it.
            if (text.equals(mInitKindName))
            {
                currentSelect = position;
                mInitKindName = null;
            }
            ivLeft.setImageResource(ICONS[position]);
            ArrayList<DataChannelItemSub> list = DataManager
                    .getSubMenuList(text);
            if (list == null || list.size() == 0)
            {
                ivRight.setVisibility(View.GONE);
            }
            // Inserts eight spaces after the first character, so "女装" is shown as "女", eight
            // spaces, then "装".
            String textShow = text.substring(0, 1) + "        "
                    + text.substring(1);
            tv.setText(textShow);
            ArrayList<DataChannelItemSub> d = DataManager.getSubMenuList(text);
            // The tag carries the sub-kind list so that onItemClick can tell from the clicked view
            // alone whether the row should expand or report directly.
            layout.setTag(d);
            // Only the selected row shows the down arrow and the nested list, whose "all" label
            // uses this row's kind name and whose rows come from refresh(d).
            if (position == currentSelect)
            {
                ivRight.setImageResource(R.drawable.ic_point_down);
                ListView listView = (ListView) layout
                        .findViewById(R.id.listViewBottom);
                listView.setAdapter(adapter);
                adapter.currentMainKind = NAMES[position];
                listView.setOnItemClickListener(adapter);
                listView.setVisibility(View.VISIBLE);
                layout.findViewById(R.id.lableBottom).setVisibility(
                        View.VISIBLE);
                adapter.refresh(d);
            }
            return layout;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            // Tapping the already expanded row again just closes the menu.
            if (currentSelect == position)
            {
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();
            } else
            {
                // The selection moves even for kinds without sub-kinds, so a later tap on the same
                // row takes the close-only branch above.
                currentSelect = position;
                ArrayList<DataChannelItemSub> list = (ArrayList<DataChannelItemSub>) view
                        .getTag();
                if (list == null || list.size() == 0)
                {
                    // The callback fires only while the window is showing, right after dismissing
                    // it.
                    if (mPopupWindow.isShowing())
                    {
                        mPopupWindow.dismiss();
                        String name = NAMES[position];
                        String fId = DataManager.getGoodsFid(name);
                        onPopCallBack(name, fId);
                    }
                } else
                {
                    // Switching main kinds sets the nested selection to -1, so no indicator is
                    // shown until a sub-row is picked; notifyDataSetChanged re-renders the rows so
                    // the newly selected one expands.
                    adapter.currentSelect = -1;
                    notifyDataSetChanged();
                }
            }
        }

    }

    private class BottomListAdapter extends BaseAdapter implements
            OnItemClickListener
    {
        private ArrayList<DataChannelItemSub> list = new ArrayList<DataChannelItemSub>();

        /**
         * Set by LvAdapter before refresh; it labels the "all" row and is the key used to look up
         * that row's fid.
         */
        public String currentMainKind = "";
        /**
         * Starting at 0 marks the "all" row as selected until LvAdapter changes it.
         */
        public int currentSelect = 0;

        /**
         * Three sub-kinds give four rows, row 0 being "all"; an empty list gives zero rows, so
         * even the "all" row is hidden.
         */
        @Override
        public int getCount()
        {
            // the first row is the "all" entry of the main kind
            return list.size() == 0 ? 0 : list.size() + 1;
        }

        /**
         * Replaces the adapter's own list contents with the entries of d; a null or empty d leaves
         * the list empty.
         */
        public void refresh(ArrayList<DataChannelItemSub> d)
        {
            list.clear();
            if (d != null && d.size() != 0)
            {
                list.addAll(d);
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View layout = LayoutInflater.from(mContext).inflate(
                    R.layout.pop_com_submenu_bottom_lv_item, null);
            TextView tv = (TextView) layout.findViewById(R.id.textView1);
            View indicator = layout.findViewById(R.id.indicator);
            // The indicator stays visible only on the row at currentSelect.
            if (position != currentSelect)
            {
                indicator.setVisibility(View.INVISIBLE);
            }
            if (position == 0)
            {
                tv.setText("全部" + currentMainKind);
            } else
            {
                // Rows after the first shift down by one, so row 2 shows list.get(1).
                tv.setText(list.get(position - 1).name);
            }
            return layout;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            // The selection is stored before dismissing, so the indicator is on this row the next
            // time the list is drawn.
            currentSelect = position;
            notifyDataSetChanged();
            mPopupWindow.dismiss();
            String name;
            String fId;
            if (position == 0)
            {
                name = currentMainKind;
                // The "all" row has no entry of its own, so its fid is looked up by the main
                // kind's name.
                fId = DataManager.getGoodsFid(name);
            } else
            {
                DataChannelItemSub d = list.get(position - 1);
                name = d.name;
                fId = d.fid;
            }
            onPopCallBack(name, fId);
        }

    }

}
