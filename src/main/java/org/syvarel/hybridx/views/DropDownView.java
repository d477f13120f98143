/*
 * A spinner that restyles the view of the chosen item on every selection and forwards the position
 * to a SelectionListener. The constructor registers the view as its own item-selected listener.
 * The override adds a small down-triangle, the theme text color, a single line and a middle
 * ellipsis. Calling setOnItemSelectedListener elsewhere would replace this styling and the
 * forwarding.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import org.syvarel.hybridx.AttrIds;
import org.syvarel.hybridx.DrawableIds;

/**
 * 内容下拉列表框
 */
public class DropDownView extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {
    private SelectionListener listener = null;

    private Context context;

    public DropDownView(Context context) {
        super(context);
        this.context = context;
        setBackgroundResource(DrawableIds.spinnerBackground);
        setPopupBackgroundResource(DrawableIds.spinnerPopupBackground);
        setOnItemSelectedListener(this);
        setTextAlignment(AppCompatSpinner.TEXT_ALIGNMENT_CENTER);
        setGravity(Gravity.CENTER);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d("DropDownView", "onItemSelected() position = " + position);
        // Assumes the adapter's item views are TextViews; any other view makes this cast throw.
        TextView textView = (TextView) view;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        String text = textView.getText() + " \u25BC";
        // start is the index of the appended triangle. For example, "Home" becomes "Home ▼"
        // (length 6), so the span covers [5, 6) and shrinks only the triangle to 60%.
        int start = text.length() - 1;
        int end = start + 1;
        SpannableString spanText = new SpannableString(text);
        spanText.setSpan(new RelativeSizeSpan(0.6f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanText);

        TypedValue color = new TypedValue();
        // Resolves the theme attribute to a color resource id, then loads that color.
        context.getTheme().resolveAttribute(AttrIds.textColor, color, true);
        textView.setTextColor(getResources().getColor(color.resourceId));

        textView.setLines(1);
        textView.setMaxEms(9);
        textView.setGravity(Gravity.CENTER);
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Overrides the CENTER set just above, so the final gravity is CENTER_VERTICAL.
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The listener is notified only after styling; with no listener the view is restyled and
        // nothing else happens.
        if (null != listener) {
            listener.onSelected(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public interface SelectionListener {
        /**
         * 选中子项回调
         *
         * @param position 子项索引
         */
        void onSelected(int position);
    }
}
