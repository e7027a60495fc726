/*
 * Shows task icons in a list: each entry is a map whose "resource" value names a drawable, which
 * updateRow looks up by name through JSAResourceUtil and puts into the row's image. RowWrapper
 * finds the ImageView in the task_icon_dialog_row layout once, when it is constructed, so
 * updateRow only has to set the image.
 */
package com.sytelix.android.tas.ui.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.sytelix.android.tas.free.R;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class TASTaskIconListAdapter extends JSACustomArrayAdapter<Map<String, String>, TASTaskIconListAdapter.RowWrapper> {

    private static final String ICON_RESOURCE = "resource";
    
    public TASTaskIconListAdapter(Context context,
            List<Map<String, String>> icons) {
        super(RowWrapper.class, context, R.layout.task_icon_dialog_row, icons);
    }
    
    @Override
    protected void updateRow(RowWrapper wrapper, Map<String, String> entity) {
        
        // An entry without the "resource" key passes null to the drawable lookup.
        String resource = entity.get(ICON_RESOURCE);
        Drawable drawable = JSAResourceUtil.getDrawableResource(getContext(), resource);
        wrapper.mImageView.setImageDrawable(drawable);
    }
    
    public static class RowWrapper extends JSACustomRowWrapper {

        private final ImageView mImageView;
        
        public RowWrapper(View row) {
            super(row);
            mImageView = (ImageView) getRow().findViewById(R.id.imageview);
        }
    }
}
