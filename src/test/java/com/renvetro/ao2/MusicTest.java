/*
 * Has the car browse the media library, pick and play songs and read back player state, all as
 * request/reply exchanges through app.ask, then checks that the player service and the main screen
 * agree. Each test starts plugged in. Helpers build request bodies from a list type byte and
 * 4-byte values from int4, and decode replies big-endian with toLong. Browsing is stateful:
 * command 0x16 comes before each walk, counts are asked before records or plays, and select
 * commands narrow the current list or, with index -1, go back up.
 */
package com.renvetro.ao2;

import static com.renvetro.ao2.AppRun.command;
import static com.renvetro.ao2.AppRun.int4;
import static com.renvetro.ao2.AppRun.payload;
import static com.renvetro.ao2.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.ao2.jvc.musicplay.R;
import com.renvetro.ao2.musicplayer.MusicUtils;

import host.CarReceiver;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 4 to 7 and 10: the car browses, plays and reads the music, and the music screen follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
	/**
	 * Type codes sent as the first byte of the count, records and select requests.
	 */
	private static final int PLAYLIST = 1, ARTIST = 2, ALBUM = 3, GENRE = 4, TRACK = 5;
	private AppRun app;

	@Before
	public void setUp() throws Exception {
		app = AppRun.start().plug();
	}

	@After
	public void tearDown() throws Exception {
		app.end();
	}

	private long count(int type) throws Exception {
		return toLong(payload(app.ask(4, 0x18, (byte) type)));
	}

	/** Names of records start.. of the current list, count of them. */
	private List<String> records(int type, int start, int count) throws Exception {
		// Request body is the type byte, then start and count as 4-byte values; one reply per
		// record is expected, each a 4-byte absolute index then the UTF-8 name, joined as e.g.
		// "2:Road Trip".
		byte[] request = cat(new byte[] { (byte) type }, int4(start), int4(count));
		List<String> names = new ArrayList<String>();
		for (byte[] p : app.ask(count, 4, 0x1A, request)) {
			byte[] body = payload(p);
			names.add(toLong(Arrays.copyOf(body, 4)) + ":" + new String(body, 4, body.length - 4, StandardCharsets.UTF_8));
		}
		return names;
	}

	private byte[] select(int cmd, int type, int index) throws Exception {
		// Request body is the type byte, the 4-byte index, then five zero bytes; only the reply
		// payload is returned, e.g. {0, 0, 0x38} for an accepted 0x38.
		return payload(app.ask(4, cmd, cat(new byte[] { (byte) type }, int4(index), new byte[5])));
	}

	private static byte[] cat(byte[]... parts) {
		// Appends each part after the bytes gathered so far; cat({1}, {0, 0, 0, 2}) gives {1, 0,
		// 0, 0, 2}.
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			int at = out.length;
			out = Arrays.copyOf(out, at + p.length);
			System.arraycopy(p, 0, out, at, p.length);
		}
		return out;
	}

	private static long toLong(byte[] b) {
		// Unsigned big-endian: {0x00, 0x04, 0x36, 0x20} is 4·65536 + 54·256 + 32 = 276000; past
		// eight bytes the leading bytes shift out.
		long v = 0;
		for (byte x : b) {
			v = (v << 8) | (x & 0xFF);
		}
		return v;
	}

	private String text(int cmd) throws Exception {
		return new String(payload(app.ask(4, cmd, int4(0))), StandardCharsets.UTF_8);
	}

	/** Notifications (command 0x27) the car has got whose first payload byte is kind. */
	private List<byte[]> notifications(int kind) {
		List<byte[]> found = new ArrayList<byte[]>();
		for (byte[] p : app.media()) {
			if (command(p) == 0x27 && payload(p)[0] == kind) {
				found.add(payload(p));
			}
		}
		return found;
	}

	private void playTrack(int index) throws Exception {
		// Sends 0x16 and asks the track count before playing, the same order the browsing tests
		// use; the play command must then be accepted as {0, 0, 0x28}.
		app.ask(4, 0x16);
		count(TRACK);
		assertArrayEquals(new byte[] { 0, 0, 0x28 }, payload(app.ask(4, 0x28, int4(index))));
		waitFor(() -> MusicUtils.sService != null && isPlaying());
	}

	private boolean isPlaying() {
		try {
			// Any failure, including a service not yet bound, counts as not playing, so waitFor
			// keeps polling.
			return MusicUtils.sService.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void theCarBrowsesPlaylistsArtistsAlbumsGenresAndTracks() throws Exception {
		app.ask(4, 0x16);
		assertEquals(3, count(PLAYLIST));
		assertEquals(List.of("0:All Songs", "1:Late Night", "2:Road Trip"), records(PLAYLIST, 0, 3));
		assertEquals(3, count(ARTIST));
		assertEquals(List.of("0:Blue Harbor", "1:Maple Street", "2:Nora Vance"), records(ARTIST, 0, 3));
		assertEquals(4, count(ALBUM));
		// Records asked from start 1 keep their absolute indices, so the list begins at 1, not 0.
		assertEquals(List.of("1:Coastline", "2:Deep Water"), records(ALBUM, 1, 2));
		assertEquals(4, count(GENRE));
		assertEquals(List.of("0:Classical", "1:Jazz"), records(GENRE, 0, 2));
		// The 15-second jingle is left out.
		assertEquals(12, count(TRACK));
		assertEquals(List.of("0:Lighthouse", "1:Morning Frost"), records(TRACK, 0, 2));
	}

	@Test
	public void playlistRecordsAfterAllSongsKeepTheirOffset() throws Exception {
		app.ask(4, 0x16);
		count(PLAYLIST);
		assertEquals(List.of("2:Road Trip"), records(PLAYLIST, 2, 1));
		// Selecting playlist 2 (Road Trip) lists its four songs in play order.
		select(0x38, PLAYLIST, 2);
		assertEquals(4, count(TRACK));
		assertEquals(List.of("0:Open Road", "1:Sunday Drive"), records(TRACK, 0, 2));
	}

	@Test
	public void selectSortDbMinusOneGoesBackALevel() throws Exception {
		app.ask(4, 0x16);
		count(ARTIST);
		select(0x38, ARTIST, 1);
		assertEquals(1, count(ALBUM));
		select(0x38, ALBUM, 0);
		assertEquals(3, count(TRACK));
		// Type 0 with index -1 goes up from the tracks of album 0 back to the single album of
		// artist 1.
		assertArrayEquals(new byte[] { 0, 0, 0x38 }, select(0x38, 0, -1));
		assertEquals(1, count(ALBUM));
		// Genre Jazz: its artists and albums.
		app.ask(4, 0x16);
		count(GENRE);
		select(0x17, GENRE, 2);
		assertEquals(List.of("0:Blue Harbor", "1:Nora Vance"), records(ARTIST, 0, 2));
	}

	@Test
	public void aSelectedTrackPlaysAndIsReportedToTheCarAndOnTheScreen() throws Exception {
		app.ask(4, 0x26, (byte) 1);
		playTrack(2);
		waitFor(() -> !notifications(0x01).isEmpty() && notifications(0x07).size() >= 2);
		// Kind byte 1, then the 4-byte index 2 of the track playTrack(2) chose.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 2 }, notifications(0x01).get(0));
		byte[] status = payload(app.ask(4, 0x1C));
		// The status payload starts with a 4-byte 276000; its byte 8 is 1 while playing, and 2
		// after command 0x0B stops playback in the next test.
		assertEquals(276000, toLong(Arrays.copyOf(status, 4)));
		assertEquals(1, status[8]);
		assertArrayEquals(new byte[] { 0, 0, 0, 2 }, payload(app.ask(4, 0x1E)));
		assertEquals("Neon Rain", text(0x20));
		assertEquals("Blue Harbor", text(0x22));
		assertEquals("After Hours", text(0x24));
		assertEquals(12, toLong(payload(app.ask(4, 0x35))));
		// Bytes 1 to 10 of the reply; the 00 04 36 20 inside it is 276000 again when read as
		// toLong does.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 4, 0x36, 0x20, 0, 0 }, Arrays.copyOfRange(payload(app.ask(4, 0x0C, (byte) 0)), 1, 11));
		TextView title = (TextView) app.main.get().findViewById(R.id.marqueetext1);
		TextView artist = (TextView) app.main.get().findViewById(R.id.marqueetext2);
		TextView album = (TextView) app.main.get().findViewById(R.id.marqueetext3);
		assertEquals("Neon Rain Blue Harbor After Hours", title.getText() + " " + artist.getText() + " " + album.getText());
	}

	@Test
	public void playControlsAndShuffleAndRepeatWork() throws Exception {
		playTrack(0);
		// Command 0x29 takes one control byte: 0x0B stops playing, 0x01 resumes, and 0x08 and 0x09
		// move the index from 0 to 1 and back, as the polls below check.
		app.ask(4, 0x29, (byte) 0x0B);
		waitFor(() -> !isPlaying());
		assertEquals(2, payload(app.ask(4, 0x1C))[8]);
		app.ask(4, 0x29, (byte) 0x01);
		waitFor(this::isPlaying);
		app.ask(4, 0x29, (byte) 0x08);
		waitFor(() -> Arrays.equals(new byte[] { 0, 0, 0, 1 }, payload(tryAsk(0x1E))));
		app.ask(4, 0x29, (byte) 0x09);
		waitFor(() -> Arrays.equals(new byte[] { 0, 0, 0, 0 }, payload(tryAsk(0x1E))));
		// The next-chapter command moves on a track as well.
		assertArrayEquals(new byte[] { 0, 0, 0x29 }, payload(app.ask(4, 0x29, (byte) 0x0C)));
		waitFor(() -> Arrays.equals(new byte[] { 0, 0, 0, 1 }, payload(tryAsk(0x1E))));
		// SetCurrentPlayingTrack moves within the queue.
		app.ask(0, 4, 0x37, int4(5));
		waitFor(() -> Arrays.equals(new byte[] { 0, 0, 0, 5 }, payload(tryAsk(0x1E))));
		// Each value written with 0x2E or 0x31 must read back unchanged from 0x2C or 0x2F.
		assertArrayEquals(new byte[] { 0, 0, 0x2E }, payload(app.ask(4, 0x2E, (byte) 2)));
		assertArrayEquals(new byte[] { 2 }, payload(app.ask(4, 0x2C)));
		assertArrayEquals(new byte[] { 0, 0, 0x31 }, payload(app.ask(4, 0x31, (byte) 1)));
		assertArrayEquals(new byte[] { 1 }, payload(app.ask(4, 0x2F)));
	}

	private byte[] tryAsk(int cmd) {
		// Wraps ask's checked exceptions in an unchecked one so it can be called inside the
		// waitFor lambdas.
		try {
			return app.ask(4, cmd);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void fastForwardAtTheEndMovesOnAndRewindAtTheStartReplays() throws Exception {
		playTrack(0);
		// Seeks near the end before fast-forward 0x05, which must move on to index 1; after
		// stopping, a seek to 3000 and rewind 0x06 must play again from under 3000.
		MusicUtils.sService.seek(240000);
		app.ask(4, 0x29, (byte) 0x05);
		waitFor(() -> Arrays.equals(new byte[] { 0, 0, 0, 1 }, payload(tryAsk(0x1E))));
		app.ask(4, 0x29, (byte) 0x0B);
		MusicUtils.sService.seek(3000);
		app.ask(4, 0x29, (byte) 0x06);
		waitFor(() -> isPlaying() && position() < 3000);
	}

	private long position() {
		try {
			// -1 on failure would pass a "< 3000" check on its own, so callers test isPlaying
			// first.
			return MusicUtils.sService.position();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Plays a song of album Coastline: 0 Lighthouse, 1 Open Road, 2 Salt Wind. */
	private void playFromCoastline(int index) throws Exception {
		app.ask(4, 0x16);
		count(ALBUM);
		select(0x38, ALBUM, 1);
		count(TRACK);
		app.ask(4, 0x28, int4(index));
		waitFor(this::isPlaying);
	}

	@Test
	public void theEndOfThePlaylistIsReportedAsStoppedAndAllSongsAreQueued() throws Exception {
		playFromCoastline(2);
		// Seeks close to the end of Salt Wind so the list runs out; kind 0x06 with second byte
		// 0x02 is the stopped report, and the queue then holds all 12 songs.
		MusicUtils.sService.seek(186900);
		waitFor(() -> notifications(0x06).stream().anyMatch(p -> p[1] == 0x02));
		waitFor(() -> queueLength() == 12);
	}

	private int queueLength() {
		try {
			return MusicUtils.sService.getQueue().length;
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void theArtworkFollowsTheArtistNameRequest() throws Exception {
		playFromCoastline(1);
		assertEquals("Blue Harbor", text(0x22));
		waitFor(() -> artwork() != null);
		byte[] art = artwork();
		assertEquals((byte) 0xE0, art[0]);
		// Artwork frame layout is 0xE0, a 4-byte big-endian length of the rest, then JPEG data
		// starting FF D8; 8187 is the car's advertised 8192 less this 5-byte head.
		assertEquals(art.length - 5, toLong(Arrays.copyOfRange(art, 1, 5)));
		assertTrue(art.length - 5 <= 8187);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOfRange(art, 5, 7));
		Host.pump(200);
		ImageView shown = (ImageView) app.main.get().findViewById(R.id.iv_mp_artwork);
		assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
	}

	private byte[] artwork() {
		for (CarReceiver.Frame f : app.car.frames()) {
			// Returns the first non-ACK control frame opening with 0xE0, or null until one has
			// arrived.
			if (f.channel == 0 && !f.isAck() && (f.payload[0] & 0xFF) == 0xE0) {
				return f.payload;
			}
		}
		return null;
	}
}
