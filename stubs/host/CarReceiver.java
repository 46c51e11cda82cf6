package host;

// Stand-in for the car receiver (a device): the far end of the USB link. It speaks JKOTP as the
// app's own Receiver, Sender and JKOTPPacket define it: it ACKs every data packet, answers the
// handshake, replies to the channel registration and to pings, sends what it is given, and
// prints every payload it gets as channel, sequence number and hex.

import com.renvetro.ao2.core.jkotp.JKOTPPacket;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarReceiver implements Runnable {
	/** One packet as the car got it. */
	public static final class Frame {
		public final int channel;
		public final int seqNo;
		public final int type;
		public final byte[] payload;

		Frame(int channel, int seqNo, int type, byte[] payload) {
			this.channel = channel;
			this.seqNo = seqNo;
			this.type = type;
			this.payload = payload;
		}

		public boolean isAck() {
			return type == 2;
		}
	}

	/** 8192, so that the artwork packet fits. */
	private static final int MAX_PAYLOAD = 8192;
	private static final int INTERVAL_MS = 20;
	private static final int MEDIA_CHANNEL = 1;

	private final SocketChannel mEnd;
	private final List<Frame> mFrames = new CopyOnWriteArrayList<Frame>();
	// The first packet goes out as sequence number 0.
	private int mSeqNo = -1;
	private int mRegisterResult = 0;
	private boolean mAckData = true;
	private boolean mAnswer = true;
	private Thread mThread;

	public CarReceiver(SocketChannel end) {
		mEnd = end;
	}

	public void start() {
		mThread = new Thread(this, "car receiver");
		mThread.setDaemon(true);
		mThread.start();
	}

	/** What the car answers to a channel registration: 0 accepts, others refuse. */
	public void setRegisterResult(int result) {
		mRegisterResult = result;
	}

	/** Whether the car ACKs the app's data packets. */
	public void setAckData(boolean ack) {
		mAckData = ack;
	}

	/** Whether the car answers the app's control requests (handshake, registration, ping). */
	public void setAnswer(boolean answer) {
		mAnswer = answer;
	}

	/** Every packet the car has got so far. */
	public List<Frame> frames() {
		return mFrames;
	}

	public void sendMedia(byte[] payload) throws IOException {
		send(MEDIA_CHANNEL, nextSeqNo(), payload, 0);
	}

	public void sendControl(byte[] payload) throws IOException {
		send(0, nextSeqNo(), payload, 0);
	}

	/** Sends a data packet under the given sequence number, as a resend would. */
	public void sendControl(byte[] payload, int seqNo) throws IOException {
		send(0, seqNo, payload, 0);
	}

	public void close() throws IOException {
		mEnd.close();
	}

	private synchronized int nextSeqNo() {
		mSeqNo = (mSeqNo + 1) & 0xFF;
		return mSeqNo;
	}

	private void send(int channel, int seqNo, byte[] payload, int type) throws IOException {
		byte[] packet = JKOTPPacket.generateJKOTPPacket((byte) channel, (byte) seqNo, payload, payload.length, (byte) type);
		synchronized (mEnd) {
			ByteBuffer buffer = ByteBuffer.wrap(packet);
			while (buffer.hasRemaining()) {
				mEnd.write(buffer);
			}
		}
	}

	@Override
	public void run() {
		try {
			DataInputStream in = new DataInputStream(Channels.newInputStream(mEnd));
			while (true) {
				if (in.readUnsignedByte() != (JKOTPPacket.STARTCODDE & 0xFF)) {
					continue; // filler byte, or noise between packets
				}
				byte[] header = new byte[in.readUnsignedByte() - 1];
				in.readFully(header);
				int channel = header[0] & 0xFF;
				int seqNo = header[1] & 0xFF;
				int type = (header[2] & 0x06) >> 1;
				byte[] payload = new byte[(header[3] & 0xFF) | (header[4] & 0xFF) << 8];
				in.readFully(payload);
				byte[] footer = new byte[3];
				in.readFully(footer);
				if (footer[2] != JKOTPPacket.ENDCODDE) {
					Host.log("car: bad end code " + footer[2]);
					continue;
				}
				Frame frame = new Frame(channel, seqNo, type, payload);
				mFrames.add(frame);
				print(frame);
				if (!frame.isAck()) {
					if (mAckData) {
						send(channel, seqNo, new byte[] { 0 }, 2);
					}
					if (channel == 0 && mAnswer) {
						answer(payload);
					}
				}
			}
		} catch (EOFException e) {
			Host.log("car: cable closed");
		} catch (IOException e) {
			Host.log("car: link ended (" + e.getMessage() + ")");
		}
	}

	private void answer(byte[] payload) throws IOException {
		if (payload.length == 0) {
			return;
		}
		switch (payload[0]) {
		case 0x06: // max payload request
			sendControl(new byte[] { 0x07, (byte) (MAX_PAYLOAD & 0xFF), (byte) (MAX_PAYLOAD >> 8) });
			break;
		case 0x01: // receiver feature request
			sendControl(new byte[] { 0x02, 0, 0, 0, 0, 0, 0 });
			break;
		case 0x09: // interval time request
			sendControl(new byte[] { 0x0A, INTERVAL_MS });
			break;
		case 0x04: // end handshaking
			sendControl(new byte[] { 0x05, 0 });
			break;
		case 0x20: // register channel
			sendControl(new byte[] { 0x21, MEDIA_CHANNEL, (byte) mRegisterResult });
			break;
		case 0x0B: // ping
			sendControl(new byte[] { 0x0C });
			break;
		default:
			break;
		}
	}

	private static void print(Frame frame) {
		String head = "car got ch=" + frame.channel + " sq=" + frame.seqNo;
		if (frame.isAck()) {
			Host.log(head + " ACK " + hex(frame.payload, frame.payload.length));
		} else if (frame.channel == 0 && frame.payload.length > 5 && (frame.payload[0] & 0xFF) == 0xE0) {
			Host.log(head + " artwork, " + (frame.payload.length - 5) + " bytes of JPEG: " + hex(frame.payload, 12) + "...");
		} else {
			Host.log(head + name(frame) + ": " + hex(frame.payload, 64) + (frame.payload.length > 64 ? "..." : ""));
		}
	}

	private static String name(Frame frame) {
		if (frame.channel != 0 || frame.payload.length == 0) {
			return "";
		}
		switch (frame.payload[0]) {
		case 0x01: return " (receiver feature request)";
		case 0x03: return " (start handshaking)";
		case 0x04: return " (end handshaking)";
		case 0x06: return " (max payload request)";
		case 0x08: return " (disconnect)";
		case 0x09: return " (interval time request)";
		case 0x0C: return " (ping reply)";
		case 0x20: return " (register channel \"" + new String(frame.payload, 1, Math.min(10, frame.payload.length - 1)).trim() + "\")";
		case 0x22: return " (channel ready)";
		default: return frame.payload.length == 2 ? " (debug sequence " + (((frame.payload[0] & 0xFF) << 8) | (frame.payload[1] & 0xFF)) + ")" : "";
		}
	}

	public static String hex(byte[] data, int max) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length && i < max; i++) {
			sb.append(String.format("%02X ", data[i]));
		}
		return sb.toString().trim();
	}
}
