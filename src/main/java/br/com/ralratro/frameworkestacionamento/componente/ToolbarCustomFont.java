package br.com.ralratro.frameworkestacionamento.componente;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar whose title is drawn in the framework's font (assets/fontes/WorkSans-SemiBold.ttf).
 */
public class ToolbarCustomFont extends Toolbar {

    private static final String FONTE = "fontes/WorkSans-SemiBold.ttf";

    public ToolbarCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The title view is created by Toolbar on the first non-empty title, so the font is applied
     * after each change.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), title)) {
                ((TextView) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), FONTE));
            }
        }
    }
}
