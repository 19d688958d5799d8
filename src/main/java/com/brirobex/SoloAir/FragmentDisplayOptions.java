package com.brirobex.SoloAir;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class FragmentDisplayOptions extends Fragment implements WearableListView.ClickListener{

    WearableListView mListView;
    private WearPrefs mPrefs = WearPrefs.INSTANCE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wearable_list, container, false);
        final WearableListView listView = (WearableListView) view.findViewById(R.id.list);
        mListView = listView;
        listView.setAdapter(new Adapter(getActivity(), mListView));
        listView.setClickListener(this);
        listView.setHasFixedSize(true);
        listView.setGreedyTouchMode(true); // allows us to use hacky method to set highlight to look pressed, also makes drags easier
        // Position 0 is the header, so position 1 is the first real option.
        listView.scrollToPosition(1); // auto scroll to first item (instead of header)

        // HACK: never leave the header as the central item
        listView.addOnScrollListener(new WearableListView.OnScrollListener() {

            // Starts at 1 to match the initial scroll, so an idle list is not pushed back before
            // any central-position callback arrives.
            private int mCentralPosIndex = 1; // skip the header

            @Override
            public void onScroll(int i) {}

            @Override
            public void onAbsoluteScrollChange(int i) {}

            @Override
            public void onCentralPositionChanged(int i) { mCentralPosIndex = i; }

            @Override
            public void onScrollStateChanged(int i)
            {
                // Checked when the scroll state changes, so the list is only pulled back to the
                // first option after the user's scroll.
                if(mCentralPosIndex == 0) {
                    listView.smoothScrollToPosition(1); // prevent only header from being on the screen

                }
            }
        });

        return view;
    }



    // WearableListView click listener
    @Override
    public void onClick(WearableListView.ViewHolder viewHolder)
    {
        int clickedPosition = viewHolder.getPosition();
        // Position 0 is the header, which has no checkbox to toggle.
        if(clickedPosition != 0) {
            CheckBox checkbox = (CheckBox) viewHolder.itemView.findViewById(R.id.check);
            checkbox.toggle();

            // use the click handler to save the value
            Adapter adapter = (Adapter) mListView.getAdapter();
            // Saving goes through the adapter so row clicks and direct checkbox clicks store
            // values the same way.
            adapter.updateBox(clickedPosition, checkbox);
        }
    }

    @Override
    public void onTopEmptyRegionClick() {
    }


    private static final class Adapter extends WearableListView.Adapter {

        private final Context mContext;
        private WearableListView mListView;
        private final LayoutInflater mInflater;

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        // Hardcode the string values into the app as they don't change.
        // States, whether boxes are checked or not, is retrieved from saved prefs
        private final int[] mItems = {
                R.string.display_options,
                R.string.display_chord,
                R.string.display_time,
        };

        private Adapter(Context context, WearableListView listView) {
            mContext = context;
            mListView = listView;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {
                case TYPE_HEADER:
                    return new WearableListView.ViewHolder(
                            mInflater.inflate(R.layout.list_header, null));
                default:
                    return new WearableListView.ViewHolder(
                            mInflater.inflate(R.layout.display_list_item, null));
            }
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, final int position) { // holder is a wrapper for a list item layout's views

            TextView view = (TextView) holder.itemView.findViewById(R.id.list_text);
            view.setText(mContext.getString(mItems[position])); // updates the text in the given view
            holder.itemView.setTag(position);

            final CheckBox checkbox = (CheckBox) holder.itemView.findViewById(R.id.check);
            // The header layout has no checkbox, so this is null for position 0.
            if(checkbox!= null) {

                // set the default value of the checkbox
                switch (position) {
                    case Consts.DISPLAY_CHORD:
                        checkbox.setChecked(WearPrefs.INSTANCE.getDisplayChord());
                        break;
                    case Consts.DISPLAY_TIME:
                        checkbox.setChecked(WearPrefs.INSTANCE.getDisplayTime());
                        break;
                }

                // direct clicks on the checkbox save the value and scroll to its item
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v)
                    {
                        // A direct click has already toggled the box, so only the save is needed
                        // here.
                        updateBox(position, (CheckBox) v);
                        mListView.smoothScrollToPosition(position); // scrolls to the clicked element

                        // BAD HACK: need to delay setting the pressed state
                        //  or it will be visually reset as soon as we click the checkbox
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setPressed(true);
                            }
                        }, 100); // 100 ms should be sufficient ?
                    }
                });
            }
        }

        public void updateBox(int itemIndex, CheckBox checkbox)
        {
            // Positions without a matching case, such as the header, are ignored.
            switch(itemIndex) {
                case Consts.DISPLAY_CHORD: {
                    WearPrefs.INSTANCE.setDisplayChord(checkbox.isChecked());
                    break;
                }
                case Consts.DISPLAY_TIME: {
                    WearPrefs.INSTANCE.setDisplayTime(checkbox.isChecked());
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return mItems.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning TYPE_HEADER for position 0 makes onCreateViewHolder inflate the header
            // layout with no checkbox.
            return (position == 0) ? TYPE_HEADER : TYPE_ITEM; // helps us show a list with a header item
        }
    }
}
