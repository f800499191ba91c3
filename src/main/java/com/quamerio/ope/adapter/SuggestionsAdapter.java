/*
 * Feeds a RecyclerView with JSON suggestion records, each row showing the sender's username, name,
 * creation time and message text. Row views are created by onCreateViewHolder, and the ViewHolder
 * looks up its four TextViews once. onBindViewHolder fills those views and, when a listener is
 * present, attaches click and long-press handlers that pass the row's record back. The listener
 * must be set before rows are bound, because binding attaches handlers only when one exists.
 */
package com.quamerio.ope.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.ope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.ViewHolder> {
    private ArrayList<JSONObject> suggestionList = null;
    /**
     * Stays null until setOnItemClickListener is called; rows bound while it is null get no click
     * handlers until they are bound again.
     */
    private SuggestionsAdapter.OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(JSONObject jsonObject);
        void onItemLongClick(JSONObject jsonObject);
    }

    public SuggestionsAdapter(ArrayList<JSONObject> list) {
        suggestionList = list;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_username;
        public TextView tv_name;
        public TextView tv_time;
        public TextView tv_suggestions;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_suggestions = (TextView) itemView.findViewById(R.id.tv_suggestions);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        JSONObject object = suggestionList.get(position);
        viewHolder.tv_username.setText(object.optString("username"));
        viewHolder.tv_name.setText(object.optString("name"));
        viewHolder.tv_time.setText(object.optString("create_time"));
        viewHolder.tv_suggestions.setText(object.optString("info"));
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured from the bind call,
                    // so the record passed matches the row's current place in the layout.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(suggestionList.get(pos));
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(suggestionList.get(pos));
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public SuggestionsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // With a null parent, the layout parameters of the row layout's root are not built against
        // the RecyclerView.
        View v = View.inflate(viewGroup.getContext(), R.layout.recycler_suggestions,
                null);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so changes made by the caller need a notify call on this
        // adapter before rows update.
        return suggestionList.size();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
