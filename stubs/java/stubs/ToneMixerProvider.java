/*
 * Stand-in for the exam terminal's microphone (named in README.md): a Java Sound mixer provider
 * (registered in stubs/resources/META-INF/services) whose mixer gives one capture line,
 * 44.1 kHz 16-bit mono PCM, that delivers a generated 440 Hz tone in real time.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class ToneMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Tone microphone", "stubs", "generated tone capture", "1.0") {
	};
	static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 1, true, false);
	static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return new ToneMixer();
	}

	/** The capture line: a 440 Hz sine paced by the clock from start() on. */
	static class ToneLine implements TargetDataLine {
		private boolean open = false;
		private volatile boolean running = false;
		private long frames = 0;
		private long startNanos = 0;

		public void open(AudioFormat format, int bufferSize) {
			open(format);
		}

		public void open(AudioFormat format) {
			if (!format.matches(FORMAT)) {
				throw new IllegalArgumentException("unsupported format: " + format);
			}
			open = true;
			frames = 0;
		}

		public void open() {
			open(FORMAT);
		}

		public synchronized void start() {
			if (open && !running) {
				startNanos = System.nanoTime() - (long) (frames * 1e9 / FORMAT.getSampleRate());
				running = true;
			}
		}

		public void stop() {
			running = false;
		}

		public void close() {
			running = false;
			open = false;
		}

		public int read(byte[] b, int off, int len) {
			int done = 0;
			// An odd len is cut down to whole 2-byte frames here, whereas TargetDataLine.read is
			// specified to throw IllegalArgumentException for such a length.
			len -= len % 2;
			while (running && done < len) {
				long due = (long) ((System.nanoTime() - startNanos) * FORMAT.getSampleRate() / 1e9) - frames;
				if (due <= 0) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				for (; due > 0 && done < len; due--, done += 2, frames++) {
					short s = (short) (Math.sin(2 * Math.PI * 440 * frames / FORMAT.getSampleRate()) * 10000);
					b[off + done] = (byte) s;
					b[off + done + 1] = (byte) (s >> 8);
				}
			}
			return done;
		}

		public void drain() {
		}

		public void flush() {
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return FORMAT;
		}

		public int getBufferSize() {
			return 8820;
		}

		/**
		 * Always 0 even while read is delivering tone, unlike a real TargetDataLine, which reports
		 * the bytes readable without blocking.
		 */
		public int available() {
			return 0;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return (long) (frames * 1e6 / FORMAT.getSampleRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return LINE_INFO;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners are ignored, so no LineEvent is sent on open, start, stop or close, unlike
		 * Java Sound lines.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class ToneMixer implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[] { LINE_INFO };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.matches(LINE_INFO);
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("unsupported line: " + info);
			}
			return new ToneLine();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? -1 : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		/**
		 * Empty even while a ToneLine is open, unlike Mixer.getTargetLines, which lists the
		 * mixer's open target lines.
		 */
		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("no synchronization");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}
}
