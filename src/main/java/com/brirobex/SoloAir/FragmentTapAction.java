/*
 * Shows a wearable list with a header row at position 0, followed by three tap-action rows that
 * each have a radio button. The selected action lives in the static mAction, and the list
 * positions 1 to 3 are stored directly as the action value. Adapter.updateAction sets mAction,
 * rebinds the option rows so their radios follow it, and saves it to WearPrefs. Both onCreateView
 * and onResume reload the saved action and scroll the list to it.
 */
package com.brirobex.SoloAir;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class FragmentTapAction extends Fragment implements WearableListView.ClickListener
{
    /**
     * Static so the static nested Adapter can read it when binding radios and write it in
     * updateAction. Every instance of this fragment shares it.
     */
    private static int mAction;
    WearableListView mListView;
    private final WearPrefs mPrefs = WearPrefs.INSTANCE;
    public FragmentTapAction()
    {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wearable_list, container, false);
        // Has to be loaded before the adapter binds any rows, because each radio's checked state
        // is computed from mAction.
        mAction = mPrefs.getTapAction();
        WearableListView listView = (WearableListView) view.findViewById(R.id.list);
        mListView = listView;
        listView.setAdapter(new Adapter(getActivity(), mListView));
        listView.setClickListener(this);
        listView.setHasFixedSize(true);
        listView.setGreedyTouchMode(true);
        // Because positions equal action values, scrolling to mAction centres the saved choice.
        listView.scrollToPosition( mAction);
        listView.addOnScrollListener( new WearableListView.OnScrollListener()
        {
            @Override public void onScroll( int scroll )
            {

            }

            @Override public void onAbsoluteScrollChange( int scroll )
            {

            }

            // Starts at the saved action so a scroll that ends before any central-position
            // callback does not treat the header as centred.
            private int mCentralPosIndex = mAction;
            @Override public void onCentralPositionChanged( int centralPosition )
            {
                mCentralPosIndex = centralPosition;
            }

            // Runs on every scroll-state change, not only when scrolling stops. Whenever the
            // tracked centre is the header, the list is pushed to the first option.
            @Override public void onScrollStateChanged( int scrollState )
            {
                // Force the heading to scroll off screen
                if( mCentralPosIndex == 0)
                    listView.smoothScrollToPosition( 1);
            }

        } );
        return view;
    }

    @Override public void onResume()
    {
        super.onResume();
        // Reloads the action in case the preference changed while the fragment was paused.
        // mListView is set in onCreateView, so the view has to exist first.
        mAction = mPrefs.getTapAction();
        mListView.smoothScrollToPosition( mAction);
    }

    @Override public void onClick( WearableListView.ViewHolder viewHolder )
    {
        // Position 0 is the header, so taps on it do not change the action.
        int pos = viewHolder.getPosition();
        if( pos != 0)
        {
            Adapter adapter = (Adapter) mListView.getAdapter();
            adapter.updateAction( pos);
        }
    }

    @Override public void onTopEmptyRegionClick()
    {

    }

    /**
     * Uses one layout for the header and another for the option rows. It reads and writes the
     * outer static mAction.
     */
    private static final class Adapter extends WearableListView.Adapter
    {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private WearableListView mListView;

        private Adapter( Context context, WearableListView listView )
        {
            mContext = context;
            mListView = listView;
            mInflater = LayoutInflater.from( context);
        }

        /**
         * Index 0 is the header title and indexes 1 to 3 are the option labels. The length of this
         * array sets getItemCount.
         */
        private final int[] mItems = new int[]
        {
            R.string.tap_action,
            R.string.tap_do_nothing,
            R.string.tap_change_chord,
            R.string.tap_strum,
        };

        @Override public void onBindViewHolder( WearableListView.ViewHolder viewHolder, final int position )
        {
            TextView textView = (TextView) viewHolder.itemView.findViewById( R.id.list_text );
            textView.setText( mContext.getString(mItems[position]));
            viewHolder.itemView.setTag( position );
    
            final RadioButton radio = (RadioButton) viewHolder.itemView.findViewById( R.id.radio);
            // Only rows whose layout contains a radio get a checked state and a click handler.
            if( radio != null)
            {
                radio.setChecked(mAction == position);
                radio.setOnClickListener( new View.OnClickListener()
                {
                    @Override public void onClick( View view )
                    {
                        // A position that matches none of the constants skips updateAction but
                        // still scrolls to that row.
                        switch( position)
                        {
                            case Consts.TAP_DO_NOTHING:
                                updateAction( Consts.TAP_DO_NOTHING);
                                break;

                            case Consts.TAP_CHANGE_CHORD:
                                updateAction( Consts.TAP_CHANGE_CHORD);
                                break;

                            case Consts.TAP_STRUM:
                                updateAction( Consts.TAP_STRUM);
                                break;
                        }
                        mListView.smoothScrollToPosition( position);

                        // Restore the pressed state after a short delay
                        radio.postDelayed( new Runnable()
                        {
                            @Override public void run()
                            {
                                radio.setPressed( true);
                            }
                        }, 100);
                    }
                });
            }
        }

        @Override public WearableListView.ViewHolder onCreateViewHolder( ViewGroup parent, int type )
        {
            int layoutId = (TYPE_HEADER == type) ? R.layout.list_header: R.layout.tap_list_item;
            return new WearableListView.ViewHolder(mInflater.inflate(layoutId, null));
        }

        @Override public int getItemCount()
        {
            return mItems.length;
        }

        /**
         * Chooses the layout in onCreateViewHolder. For example, position 0 uses list_header and
         * positions 1 to 3 use tap_list_item.
         */
        @Override public int getItemViewType( int position )
        {
            // Show header for first item, showing rest of the list with radio options
            return ((position == 0) ? TYPE_HEADER: TYPE_ITEM);
        }

        /**
         * Rebinds rows 1 to 3 so each radio checks mAction == position again. For example,
         * choosing 2 checks row 2 and unchecks rows 1 and 3. The header row is not refreshed. The
         * choice is then saved as the tap-action preference.
         */
        public void updateAction( int action )
        {
            mAction = action;
            int currentVisibleItemsCount = getItemCount();
            for( int i = 1; i < currentVisibleItemsCount; i++)
                notifyItemChanged( i);
            WearPrefs prefs = WearPrefs.INSTANCE;
            prefs.setTapAction( action);
        }

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
    }
}
