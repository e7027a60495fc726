/*
 * A PopupWindow subclass where each constructor, after the base constructor runs, wraps the base
 * class's private scroll listener so that, below API 14, any NullPointerException it throws is
 * swallowed. The wrapper is installed by reflection on the field in PopupWindow itself, so it
 * applies to every instance however it was constructed.
 */
package com.actionbarsherlock.internal.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import java.lang.reflect.Field;

public class AbsPopupWindow extends PopupWindow {
    
    public AbsPopupWindow(Context context) {
        super(context);
        // Runs after super(...), so the field read by reflection holds whatever listener the base
        // constructor stored.
        this.initialiseOnScrollChangedListenerWorkaround();
    }

    public AbsPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialiseOnScrollChangedListenerWorkaround();
    }

    public AbsPopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialiseOnScrollChangedListenerWorkaround();
    }

    @SuppressLint("NewApi")
    public AbsPopupWindow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.initialiseOnScrollChangedListenerWorkaround();
    }

    public AbsPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.initialiseOnScrollChangedListenerWorkaround();
    }
    
    /**
     * Sustituye, mediante reflexion, el listener de scroll de la clase base {@link PopupWindow} por
     * uno que envuelve al original y omite cualquier {@link NullPointerException} que este produzca.
     * <br><br>
     * El workaround se aplica solo en versiones anteriores a la API 14.
     */
    private void initialiseOnScrollChangedListenerWorkaround() {
        // On API 14 and later no wrapping is done and the base listener stays as is.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // Any reflection failure, such as a missing field or denied access, is caught
                // below and leaves the original listener in place.
                Field field = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
                field.setAccessible(true);
                // If this is null, each wrapped call throws NullPointerException, which is caught,
                // so scroll changes do nothing.
                final ViewTreeObserver.OnScrollChangedListener superListener = (ViewTreeObserver.OnScrollChangedListener) field.get(this);
                ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
    
                    @Override
                    public void onScrollChanged() {
                        try{
                            superListener.onScrollChanged();
                        } catch (NullPointerException e) {
                        }
                    }
                };
                // Replaces the base listener on this instance only.
                field.set(this, newListener);
    
            } catch (Exception e) {
            }
        }
    }
}
