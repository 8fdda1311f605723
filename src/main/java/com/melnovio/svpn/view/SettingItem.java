/*
 * Provides a settings row from view_setting_item, with a title, a subtitle and a trailing image.
 * The two constructors that receive XML attributes inflate the layout into this FrameLayout and
 * bind the annotated fields with ButterKnife. The title then comes from the siTitle attribute of
 * the SettingSelectItem styleable.
 */
package com.melnovio.svpn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.svpn.R;

public class SettingItem extends FrameLayout {
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_sub_title)
    TextView tvSubTitle;
    @BindView(R.id.iv_next)
    ImageView ivNext;

    public SettingItem(@NonNull Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_setting_item, this);
        // Binding must follow inflation, because the fields are found among the newly added
        // children.
        ButterKnife.bind(this);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingSelectItem);
        String title = array.getString(R.styleable.SettingSelectItem_siTitle);
        // The title is read before recycle, which hands the TypedArray back for reuse.
        array.recycle();
        tvTitle.setText(title);
    }

    public SettingItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
}
