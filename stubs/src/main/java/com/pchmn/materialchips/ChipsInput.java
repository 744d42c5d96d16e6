/* Stand-in for MaterialChipsInput's com.pchmn.materialchips.ChipsInput. */
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Chips input: a row of the selected chips (a tap on a chip removes it) above a text field whose
 * suggestions are the filterable list's chips starting with the typed text (any word of the
 * label); picking one selects it and empties the field.
 */
public class ChipsInput extends LinearLayout {

    private final List<ChipInterface> mSelectedChips = new ArrayList<>();
    private final LinearLayout mChipsLayout;
    private final AutoCompleteTextView mEditText;
    private ArrayAdapter<ChipInterface> mAdapter;

    public ChipsInput(Context context, AttributeSet attrs) {
        // Only the standard view attributes reach the LinearLayout here: this stub ignores the
        // library's own XML attributes, such as its hint, colours and row limit, which the
        // library's ChipsInput reads when it is built.
        super(context, attrs);
        setOrientation(VERTICAL);
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        mChipsLayout = new LinearLayout(context);
        scrollView.addView(mChipsLayout);
        addView(scrollView);

        mEditText = new AutoCompleteTextView(context);
        mEditText.setSingleLine(true);
        mEditText.setThreshold(1);
        mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addChip(mAdapter.getItem(position));
                mEditText.setText("");
            }
        });
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFilterableList(List<? extends ChipInterface> list) {
        mAdapter = new ArrayAdapter<ChipInterface>(getContext(), android.R.layout.simple_dropdown_item_1line,
                new ArrayList<ChipInterface>(list));
        mEditText.setAdapter(mAdapter);
    }

    public List<? extends ChipInterface> getSelectedChipList() {
        return mSelectedChips;
    }

    private void addChip(final ChipInterface chip) {
        mSelectedChips.add(chip);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(2 * padding);
        final TextView chipView = new TextView(getContext());
        chipView.setText(chip.getLabel() + "  \u2715");
        chipView.setBackground(background);
        chipView.setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, padding / 2, padding / 2, 0);
        chipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedChips.remove(chip);
                mChipsLayout.removeView(chipView);
            }
        });
        mChipsLayout.addView(chipView, params);
    }
}
