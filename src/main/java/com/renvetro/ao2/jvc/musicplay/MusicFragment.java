package com.renvetro.ao2.jvc.musicplay;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.musicplayer.MusicUtils;

/**
 * Music View ( main )
 * 
 */
public class MusicFragment extends Fragment {

	/** Song Title */
	public static final String ARG_SONGTILE = "title";
	/** Artist Name */
	public static final String ARG_ARTISTNAME = "artist";
	/** Album Name */
	public static final String ARG_ALBUMNAME = "album";
	/** Song ID */
	public static final String ARG_SONGID = "songid";
	/** Album ID */
	public static final String ARG_ALBUMID = "albumid"; 
	private ViewGroup mFragmentView = null;

	/** View : Song Title */
	private MarqueeTextView mMarqueeTextView1 = null;
	/** View : Artist Name */
	private MarqueeTextView mMarqueeTextView2 = null;
	/** View : Album Name */
	private MarqueeTextView mMarqueeTextView3 = null;
	/** View : Artwork */
	private ImageView mArtwork = null;
	/** Button : Disconnect */
	private ImageButton mBtnDisconnect = null;
	/** View : Disconnect Instructions */
	private TextView mDisconnectTextView = null;
	/** Animation "text_fade_out" */
	private Animation animFadeOut = null;

	/** Song Title */
	private String mSongTitle = "";
	/** Artist Name */
	private String mSongArtistName = "";
	/** Album Name */
	private String mSongAlbumName = "";
	/** Bitmap of Artwork */
	private Bitmap mBitmapArtwork = null;

	/** Scrolling */
	private int _scrolling = 2;

	public MusicFragment() {
	}

	/**
	 * When create a view for this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentView = (ViewGroup) inflater.inflate( R.layout.music_view, container, false );
		
		mMarqueeTextView1 = (MarqueeTextView) mFragmentView.findViewById( R.id.marqueetext1 );
		mMarqueeTextView2 = (MarqueeTextView) mFragmentView.findViewById( R.id.marqueetext2 );
		mMarqueeTextView3 = (MarqueeTextView) mFragmentView.findViewById( R.id.marqueetext3 );

		mArtwork = (ImageView) mFragmentView.findViewById( R.id.iv_mp_artwork );

		mBtnDisconnect = (ImageButton) mFragmentView.findViewById( R.id.bt_disconnect );
		mDisconnectTextView = (TextView) mFragmentView.findViewById( R.id.tv_disconnect_inst );

		animFadeOut = AnimationUtils.loadAnimation( getActivity(), R.anim.text_fade_out );

		// Each view starts the next one when its own pass ends, so only one line scrolls at a
		// time.
		mMarqueeTextView1.setScrollingCompletedListener( new MarqueeTextView.ScrollingCompletedListener() {
			@Override
			public void onScrollingCompleted(final MarqueeTextView textview) {
				if ((mMarqueeTextView1 != null) && (mMarqueeTextView2 != null)) {
					if (mMarqueeTextView1.equals( textview )) {
						// textview1 is completed
						// view2 start
						mMarqueeTextView2.restartScrolling();
					}
				}
			}
		} );

		mMarqueeTextView2.setScrollingCompletedListener( new MarqueeTextView.ScrollingCompletedListener() {
			@Override
			public void onScrollingCompleted(final MarqueeTextView textview) {
				if ((mMarqueeTextView2 != null) && (mMarqueeTextView3 != null)) {
					if (mMarqueeTextView2.equals( textview )) {
						// textview2 is completed
						// view3 start
						mMarqueeTextView3.restartScrolling();
					}
				}
			}
		} );

		mMarqueeTextView3.setScrollingCompletedListener( new MarqueeTextView.ScrollingCompletedListener() {
			@Override
			public void onScrollingCompleted(final MarqueeTextView textview) {
				if ((mMarqueeTextView3 != null) && (mMarqueeTextView1 != null)) {
					if (mMarqueeTextView3.equals( textview )) {
						// The title restarts only when _scrolling is 3. With the initial value 2,
						// the chain title, artist, album runs once and ends after the album.
						if (_scrolling == 3) {
							// textview3 is completed
							// view1 start
							mMarqueeTextView1.restartScrolling();
						}
					}
				}
			}
		} );

		// Button : Disconnect
		mBtnDisconnect.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogDisconnectLink();
			}
		} );

		// Set Disconnection Instructions
		mDisconnectTextView.setAnimation( animFadeOut );

		// On a fresh start the view shows the values stored by earlier update calls, which may
		// have come in before the view existed.
		if (savedInstanceState == null) {
			// to display text of song title, artist name, and album name
			mMarqueeTextView1.setText( mSongTitle );
			mMarqueeTextView2.setText( mSongArtistName );
			mMarqueeTextView3.setText( mSongAlbumName );

			// to display bitmap of the album
			if (mBitmapArtwork != null) {
				// Update artwork
				updateMusicInfoArtwork( mBitmapArtwork );
			}

		} else {

			// onSaveInstanceState wrote these, with -1 for the song and album IDs.
			mSongTitle = savedInstanceState.getString( ARG_SONGTILE );
			mSongAlbumName = savedInstanceState.getString( ARG_ALBUMNAME );
			mSongArtistName = savedInstanceState.getString( ARG_ARTISTNAME );

			mMarqueeTextView1.setText( mSongTitle );
			mMarqueeTextView2.setText( mSongArtistName );
			mMarqueeTextView3.setText( mSongAlbumName );

			// Get bitmap of the album by Song ID and Album ID
			mBitmapArtwork = MusicUtils.getArtwork( getActivity(),
					savedInstanceState.getLong( ARG_SONGID ), savedInstanceState.getLong( ARG_ALBUMID ) );

			// Called even when getArtwork returns null, which then clears the image.
			updateMusicInfoArtwork( mBitmapArtwork );
		}

		return mFragmentView;
	}

	/**
	 * Keeps the texts for a recreated view. The song and album IDs are not held here, so they are
	 * saved as -1 (unknown), for which getArtwork loads no artwork.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString( ARG_SONGTILE, mSongTitle );
		outState.putString( ARG_ARTISTNAME, mSongArtistName );
		outState.putString( ARG_ALBUMNAME, mSongAlbumName );
		outState.putLong( ARG_SONGID, -1 );
		outState.putLong( ARG_ALBUMID, -1 );
	}

	/**
	 * Start scrolling the text if necessary
	 */
	private void startScrollingText() {
		
		// Stop Scrolling, first
		stopScrollingText();

		// Any value of 1 or less turns scrolling off.
		if (_scrolling > 1) {
			if (mMarqueeTextView1 == null) { return; }
			// The chain always begins at the title, so it starts if any of the three lines
			// overflows. Lines that fit still take a turn and finish at once.
			if (mMarqueeTextView1.isScrollable()
					|| mMarqueeTextView2.isScrollable()
					|| mMarqueeTextView3.isScrollable()) {
				// Start Scrolling Text
				mMarqueeTextView1.restartScrolling();
			}
		}
	}

	/**
	 * Stop scrolling the text
	 */
	private void stopScrollingText() {
		if (mMarqueeTextView1 != null) {
			mMarqueeTextView1.stopScrolling();
		}
		if (mMarqueeTextView2 != null) {
			mMarqueeTextView2.stopScrolling();
		}
		if (mMarqueeTextView3 != null) {
			mMarqueeTextView3.stopScrolling();
		}
	}

	/**
	 * Restart scrolling the text
	 */
	private void resetScrollingText() {
		stopScrollingText();
		startScrollingText();
	}

	/**
	 * Update Artwork
	 * 
	 * @param artwork_bmp - Bitmap for the artwork
	 */
	public void updateMusicInfoArtwork(Bitmap artwork_bmp) {
		// The bitmap is kept even when no view exists yet, so onCreateView can show it later.
		mBitmapArtwork = artwork_bmp;
		if (mArtwork != null) {
			mArtwork.setImageBitmap( artwork_bmp );
			mArtwork.invalidate();
		}
	}

	/**
	 * Update Music Information
	 * 
	 * @param songTitle - Song Title
	 * @param songArtistName - Artist Name
	 * @param songAlbumName - Album Name
	 */
	public void updateMusicInfoInfo(String songTitle, String songArtistName, String songAlbumName) {
		mSongTitle = songTitle;
		mSongArtistName = songArtistName;
		mSongAlbumName = songAlbumName;
		
		// The three text views are set together in onCreateView, so checking the first one stands
		// for all three.
		if (mMarqueeTextView1 != null) {
			// to display text of song title, artist name, and album name
			mMarqueeTextView1.setText( mSongTitle );
			mMarqueeTextView2.setText( mSongArtistName );
			mMarqueeTextView3.setText( mSongAlbumName );
			// New text may change which lines overflow, so the chain is stopped and started again
			// from the title.
			resetScrollingText();
		}
	}

	/**
	 * Dialog Display for confirmation to disconnect
	 */
	private void dialogDisconnectLink() {
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage( R.string.disconnect_dialog_message );
		
		/** Button : OK */
		builder.setPositiveButton( R.string.disconnect_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				intent = new Intent( "com.renvetro.ao2.jvc.musicplay.action.ACTION_DISCONNECT_LINK" );
				// startService needs an explicit intent on recent Android versions, so the action
				// is turned into one here.
				intent = Utils.createExplicitFromImplicitIntent( getActivity(), intent );
				getActivity().startService( intent );
			}
		} );
		/** Button : Cancel */
		builder.setNegativeButton( R.string.disconnect_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// no operation
			}
		} );
		builder.show();
	}

}
