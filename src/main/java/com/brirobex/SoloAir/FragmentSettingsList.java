package com.brirobex.SoloAir;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.view.WearableListView;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * main listing for all the settings
 */
public class FragmentSettingsList extends Fragment implements WearableListView.ClickListener {

    private WearableListView mListView;
    /**
     * Static, so the choice survives the fragment being recreated; FragmentSettingsPage reads it
     * to build its first content.
     */
    public static int mSelectedSetting = Consts.SETTING_SENSITIVITY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wearable_list, container, false);
        final WearableListView listView = (WearableListView) view.findViewById(R.id.list);
        mListView = listView;
        listView.setAdapter(new Adapter(getActivity()));
        listView.setClickListener(this);
        listView.setHasFixedSize(true);
        listView.setGreedyTouchMode(true); // allows us to use hacky method to set highlight to look pressed, also makes drags easier

        // HACK: force the selection with the top option and to scroll up if we reach the header regardless
        listView.addOnScrollListener(new WearableListView.OnScrollListener() {

            private int mCentralPosIndex = mSelectedSetting; // default to current option outside of header

            @Override
            public void onScroll(int i) {}

            @Override
            public void onAbsoluteScrollChange(int i) {}

            @Override
            public void onCentralPositionChanged(int i) {
                mCentralPosIndex = i;
                // The header at position 0 counts as Sensitivity, so listeners always receive a
                // valid setting from 1 to 5.
                mSelectedSetting = (i <= 0) ? Consts.SETTING_SENSITIVITY : i; // the header also selects Sensitivity

                // alert all fragments that the selected value has changed
                for(Fragment fragment : ((FullscreenActivity) getActivity()).getActiveFragments()) {
                    if(fragment instanceof OnSelectedSettingChanged)
                        ((OnSelectedSettingChanged) fragment).onSelectedSettingChanged(mSelectedSetting);
                }

            }

            @Override
            public void onScrollStateChanged(int i) {
                // prevent only the header from being shown
                if(mCentralPosIndex == 0) {
                    // SETTING_SENSITIVITY is 1, the row just below the header.
                    listView.smoothScrollToPosition(Consts.SETTING_SENSITIVITY);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the last chosen row, because a new list would otherwise start at the header.
        mListView.smoothScrollToPosition(mSelectedSetting);
    }

    // WearableListView click listener
    // * simulates a swipe on the grid pager to move over to the selected setting's page
    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        int clickedPosition = viewHolder.getPosition();
        if(clickedPosition != 0) {
            FullscreenActivity mainActivity = (FullscreenActivity)getActivity();

            // move a finger slowly across the screen, which smoothly scrolls to the next page
            int samples = 20;
            int msBetweenSamples = 50;
            Point point = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(point);
            // With a 320 px wide screen, x becomes 288.
            point.x *= 0.9; // don't need to go all the way to the right side of the screen
            long downTime = SystemClock.uptimeMillis();
            for (int i = 0; i < samples; i++) {

                int event_action = (i == 0) ? MotionEvent.ACTION_DOWN
                        : (i == samples-1) ? MotionEvent.ACTION_UP
                            : MotionEvent.ACTION_MOVE;

                // Integer division makes each step (point.x / 20); for 288 this is 14, so x runs
                // from 288 down to 22.
                float x = point.x - (point.x / samples) * i; // right side of screen, to left side
                MotionEvent event = MotionEvent.obtain(
                        downTime,
                        downTime + (i * msBetweenSamples),
                        event_action,
                        x,
                        point.y / 2,
                        0);

                event.setSource(InputDevice.SOURCE_TOUCHSCREEN); // mark the event as coming from the touch screen

                mainActivity.mGridViewPager.dispatchTouchEvent(event); // simulate a drag across the screen
                event.recycle();
            }
        }
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    private static final class Adapter extends WearableListView.Adapter {

        private final Context mContext;
        private final LayoutInflater mInflater;

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        // Hardcode the string values into the app as they don't change.
        private final int[] mSettings = {
                R.string.settings,
                R.string.sensitivity, //Consts.SETTING_SENSITIVITY
                R.string.play_speed, //Consts.SETTING_PLAY_SPEED
                R.string.tap_action, //Consts.SETTING_TAP_ACTION
                R.string.display_options, //Consts.SETTING_DISPLAY_OPT
                R.string.vibration, //Consts.SETTING_VIBRATION
        };

        private Adapter(Context context) {
            mContext = context;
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
                            mInflater.inflate(R.layout.settings_list_item, null));
            }
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, final int position) { // holder is a wrapper for a list item layout's views

            TextView view = (TextView) holder.itemView.findViewById(R.id.list_text);
            view.setText(mContext.getString(mSettings[position])); // updates the text in the given view
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return mSettings.length;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? TYPE_HEADER : TYPE_ITEM; // helps us show a list with a header item
        }
    }

    // other fragments who alter their display based on the currently selected options can implement this to allow us to callback when the content should change
    interface OnSelectedSettingChanged {
        public void onSelectedSettingChanged(int newSettingIndex);
    }

}
