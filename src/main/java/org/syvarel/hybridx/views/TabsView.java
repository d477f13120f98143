/*
 * Horizontal radio group used as a tab bar: checking a Tab reports that tab's child index to a
 * TabListener. Tab styles itself from the theme's textColor and tabBackground attributes. TabsView
 * registers itself as its own checked-change listener and turns the checked view id into a
 * position with indexOfChild.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import org.syvarel.hybridx.AttrIds;

/**
 * 顶部Tab页
 */
public class TabsView extends RadioGroup implements RadioGroup.OnCheckedChangeListener {
    /**
     * 页卡选择监听器
     */
    public interface TabListener {
        /**
         * 选中子项
         *
         * @param position 子项索引
         */
        void onTabSelected(int position);
    }

    /**
     * 标签子控件
     */
    public static class Tab extends AppCompatRadioButton {
        public Tab(Context context) {
            super(context);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            setButtonDrawable(android.R.color.transparent);

            TypedValue color = new TypedValue();
            context.getTheme().resolveAttribute(AttrIds.textColor, color, true);
            setTextColor(context.getResources().getColor(color.resourceId));

            // Reuses the same TypedValue, so the text color must be read before this overwrites
            // it.
            context.getTheme().resolveAttribute(AttrIds.tabBackground, color, true);
            setBackgroundResource(color.resourceId);

            setGravity(Gravity.CENTER);
            // Padding values are raw pixels, not dp.
            setPadding(15, 0, 15, 0);
        }
    }

    //页卡切换监听
    private TabListener listener = null;

    public TabsView(Context context) {
        super(context);
        setPadding(10, 0, 10, 0);
        setOrientation(HORIZONTAL);
        setOnCheckedChangeListener(this);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void addTab(Tab tab) {
        // Positions follow the order of addTab calls: the first tab added is position 0.
        super.addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * getChildAt returns null for an index out of range, so such calls do nothing. Checking a tab
     * makes the group fire onCheckedChanged, which notifies the listener.
     */
    public void selectTab(int index) {
        Tab tab = (Tab) getChildAt(index);
        if (null != tab) {
            tab.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        Log.d("TabsView", "onCheckedChanged id=" + checkedId);
        if (null != listener) {
            // The checked id is mapped back to its view and then to its index among the group's
            // children.
            int position = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));

            listener.onTabSelected(position);
        }
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }
}
