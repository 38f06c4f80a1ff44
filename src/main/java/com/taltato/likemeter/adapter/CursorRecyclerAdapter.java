/*
 * Base RecyclerView adapter that serves rows from a Cursor. The item count and ids come from the
 * cursor, and each bind moves the cursor to the row's position before handing it to the subclass's
 * bindViewHolder. A DataSetObserver registered on the cursor toggles dataValid and refreshes the
 * list when the cursor changes or is invalidated.
 */
package com.taltato.likemeter.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;
    private Context context;
    private boolean dataValid;
    private int idColumn;
    private DataSetObserver changeObserver;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        this.dataValid = this.cursor != null;
        // -1 when there is no cursor or it has no column named "id".
        this.idColumn = this.dataValid ? this.cursor.getColumnIndex("id") : -1;
        this.changeObserver = new ChangeObserver();
        if(this.cursor != null) {
            this.cursor.registerDataSetObserver(this.changeObserver);
        }
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor);

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Returns 0 when the data is invalid or the cursor cannot reach the position.
     */
    @Override
    public long getItemId(int position) {
        if(dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    /**
     * Throws instead of binding when the cursor is invalid or too short, so a row is never filled
     * from the wrong cursor row.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if(!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if(!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(holder, cursor);
    }

    /**
     * Ignores the argument and always turns stable ids on, relying on getItemId returning the
     * row's id column.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }


    /**
     * Keeps dataValid in step with the cursor: true after onChanged and false after onInvalidated,
     * each followed by a full list refresh.
     */
    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

}
