/*
 * Plays a local video file through a JavaFX MediaPlayer shown in a MediaView that is laid over the
 * WebView's scene root, and reports lifecycle events to a sink as small JSON strings. Public
 * methods store their inputs and post the real work to the FX thread with Platform.runLater, so
 * prepare, play, pause and the rest take effect in call order on that thread. Each time the player
 * reaches PLAYING, a two-sample snapshot check ("gate5v") looks for an all-black or frozen
 * picture. It rebuilds the player a limited number of times before pausing and firing a failure
 * event, and otherwise fires "playing" and starts a periodic mid-play logger. Two generation
 * counters let both timer chains drop ticks that were scheduled before a later reset.
 */
package pellavik;

import java.io.File;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class SpkNativeVideoPlayer {
	/**
	 * Receives events such as ready, playing, ended, error and gate5v-black-failed; fireEvent
	 * delivers them on the FX thread.
	 */
	public interface NativeVideoEventSink {
		void onNativeVideoEvent(String event, String jsonPayload);
	}

	/**
	 * Gate sample times in milliseconds after onPlaying; scheduleGate5vSample turns them into
	 * successive delays of 150 and 750 ms.
	 */
	private static final int[] GATE5V_SAMPLE_DELAYS_MS = { 150, 900 };
	/**
	 * Each snapshot is read on a 32 by 18 grid, 576 points, whatever the view size.
	 */
	private static final int GATE5V_SAMPLE_W = 32;
	private static final int GATE5V_SAMPLE_H = 18;
	/**
	 * A frame counts as black only when the brightest sampled point is below 8 and the mean is
	 * below 4 on the 0 to 255 luma scale.
	 */
	private static final int GATE5V_BLACK_MAX_THRESHOLD = 8;
	private static final int GATE5V_BLACK_AVG_THRESHOLD = 4;
	/**
	 * Two frames count as unchanged when no sampled point differs by more than 5 and the mean
	 * difference is at most 2.
	 */
	private static final int GATE5V_FREEZE_MAX_LUMA_DIFF = 5;
	private static final int GATE5V_FREEZE_AVG_LUMA_DIFF = 2;
	/**
	 * Rebuilds allowed per kind before the failure event; counted from the last prepare or fresh
	 * play.
	 */
	private static final int GATE5V_BLACK_NATIVE_RETRY_MAX = 2;
	private static final int GATE5V_FREEZE_NATIVE_RETRY_MAX = 1;
	private static final int MIDPLAY_MONITOR_START_DELAY_MS = 500;
	private static final int MIDPLAY_MONITOR_INTERVAL_MS = 500;
	/**
	 * Media time must have advanced at least this far between ticks before an unchanged picture is
	 * logged as freeze-suspect.
	 */
	private static final double MIDPLAY_TIME_ADVANCE_MIN_SEC = 0.15;

	private final WebView webView;
	private final Consumer<String> log;
	private final NativeVideoEventSink eventSink;
	private MediaPlayer mediaPlayer;
	private MediaView mediaView;
	/**
	 * True once a MediaView has been found or added in the scene root; cleared by
	 * detachAndRemoveMediaView so the next ensureOverlay builds a fresh view.
	 */
	private volatile boolean overlayAttached;
	private String currentFname = "";
	private String currentPath = "";
	private double volume = 1.0;
	/**
	 * Last bounds from setBounds, kept so they can be applied to whichever MediaView exists later.
	 */
	private double pendingX;
	private double pendingY;
	private double pendingW;
	private double pendingH;
	private boolean hasPendingBounds;
	private int gate5vBlackNativeRetryCount;
	private int gate5vFreezeNativeRetryCount;
	/**
	 * Set while a gate sample chain is pending so that repeated onPlaying callbacks do not start a
	 * second chain.
	 */
	private volatile boolean gate5vCheckScheduled;
	/**
	 * Bumped on every new chain or invalidation; a pending sample whose captured value differs
	 * returns without acting.
	 */
	private int gate5vPassGeneration;
	/**
	 * Snapshot from the first gate sample, compared with the last one to detect a frozen picture.
	 */
	private WritableImage gate5vPreviousSnapshot;
	private int midPlayMonitorGeneration;
	private WritableImage midPlayPreviousSnapshot;
	/**
	 * Media time at the previous mid-play tick, or -1 before the first tick so that no time delta
	 * is computed.
	 */
	private double midPlayPreviousCurrentTimeSec = -1;
	private int midPlayTick;

	public SpkNativeVideoPlayer(WebView webView, Consumer<String> log,
			NativeVideoEventSink eventSink) {
		this.webView = webView;
		this.log = log;
		this.eventSink = eventSink;
	}

	private void writeLog(String fmt, Object... args) {
		if (log != null) {
			log.accept(String.format(fmt, args));
		}
	}

	/**
	 * Delivery is posted with runLater even when already on the FX thread, so the sink runs after
	 * the current handler returns.
	 */
	private void fireEvent(String event, String jsonPayload) {
		if (eventSink == null) {
			return;
		}
		Platform.runLater(() -> eventSink.onNativeVideoEvent(event, jsonPayload));
	}

	/**
	 * バックスラッシュと二重引用符を JSON 文字列用にエスケープする（fname / 内部可読メッセージ用）。
	 */
	private static String jsonEscape(String s) {
		if (s == null) {
			return "";
		}
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added before a quote would itself be doubled. For example a"b becomes a\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * The view is unmanaged so a StackPane root does not resize or centre it; its position and
	 * size come only from applyPendingBounds. It also ignores the mouse so clicks reach the
	 * WebView underneath.
	 */
	private MediaView createMediaView() {
		MediaView view = new MediaView();
		view.setVisible(false);
		view.setPreserveRatio(true);
		view.setSmooth(true);
		view.setManaged(false);
		view.setMouseTransparent(true);
		return view;
	}

	/**
	 * A width or height of zero or less becomes 1, so a 0 by 0 bounds call shrinks the video to
	 * one pixel instead of letting it take its natural size.
	 */
	private void applyPendingBounds() {
		if (mediaView == null || !hasPendingBounds) {
			return;
		}
		mediaView.setLayoutX(pendingX);
		mediaView.setLayoutY(pendingY);
		double w = pendingW > 0 ? pendingW : 1;
		double h = pendingH > 0 ? pendingH : 1;
		mediaView.setFitWidth(w);
		mediaView.setFitHeight(h);
	}

	/**
	 * WebView と同一ツリーに MediaView をオーバーレイ配置する。
	 * Scene root が StackPane / Group の両方に対応。
	 */
	private boolean ensureOverlay() {
		// Fast path: with a view already attached, only the latest bounds are reapplied.
		if (overlayAttached && mediaView != null) {
			applyPendingBounds();
			return true;
		}
		if (webView.getScene() == null) {
			writeLog("[native-video] ensureOverlay: scene is null");
			return false;
		}
		Parent root = webView.getScene().getRoot();
		if (root instanceof StackPane) {
			StackPane stack = (StackPane) root;
			// A MediaView already in the root is reused, so repeated calls do not stack several
			// views. A newly created one is appended last and is therefore drawn above the
			// WebView.
			for (Node child : stack.getChildren()) {
				if (child instanceof MediaView) {
					mediaView = (MediaView) child;
					break;
				}
			}
			if (mediaView == null) {
				mediaView = createMediaView();
				stack.getChildren().add(mediaView);
				writeLog("[native-video] overlay MediaView added to existing StackPane");
			} else {
				writeLog("[native-video] overlay reused MediaView in StackPane");
			}
			overlayAttached = true;
			applyPendingBounds();
			return true;
		}
		if (root instanceof Group) {
			Group group = (Group) root;
			for (Node child : group.getChildren()) {
				if (child instanceof MediaView) {
					mediaView = (MediaView) child;
					break;
				}
			}
			if (mediaView == null) {
				mediaView = createMediaView();
				group.getChildren().add(mediaView);
				writeLog("[native-video] overlay MediaView added to Group (WebView sibling)");
			} else {
				writeLog("[native-video] overlay reused MediaView in Group");
			}
			overlayAttached = true;
			applyPendingBounds();
			return true;
		}
		writeLog("[native-video] ensureOverlay: unsupported root type %s", root.getClass().getName());
		return false;
	}

	/**
	 * stop and dispose are guarded separately so a failure in one still lets the other run and the
	 * field still gets cleared. Also stops the mid-play monitor, whose ticks read mediaPlayer.
	 */
	private void disposePlayer() {
		stopMidPlayMonitor();
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Throwable ignored) {
				// ignore
			}
			try {
				mediaPlayer.dispose();
			} catch (Throwable ignored) {
				// ignore
			}
			mediaPlayer = null;
		}
		if (mediaView != null) {
			mediaView.setMediaPlayer(null);
			mediaView.setVisible(false);
		}
	}

	/**
	 * Removes the view from whichever supported root holds it and forgets it, so a following
	 * ensureOverlay creates a new MediaView.
	 */
	private void detachAndRemoveMediaView() {
		if (mediaView != null) {
			mediaView.setMediaPlayer(null);
			if (webView.getScene() != null) {
				Parent root = webView.getScene().getRoot();
				if (root instanceof Group) {
					((Group) root).getChildren().remove(mediaView);
				} else if (root instanceof StackPane) {
					((StackPane) root).getChildren().remove(mediaView);
				}
			}
			mediaView = null;
		}
		overlayAttached = false;
	}

	/**
	 * MediaView 実表示スナップショットを縮小サンプルし、輝度指標を返す。
	 */
	private BrightnessSample sampleMediaViewBrightness(WritableImage image) {
		// A missing image, zero size or missing reader yields a sample marked unavailable; callers
		// treat that as no verdict rather than as black.
		if (image == null) {
			return new BrightnessSample(0, 0, 0, false, true);
		}
		int imgW = (int) image.getWidth();
		int imgH = (int) image.getHeight();
		if (imgW <= 0 || imgH <= 0) {
			return new BrightnessSample(0, 0, 0, false, true);
		}
		PixelReader reader = image.getPixelReader();
		if (reader == null) {
			return new BrightnessSample(0, 0, 0, false, true);
		}
		int min = 255;
		int max = 0;
		long sum = 0;
		int count = 0;
		for (int sy = 0; sy < GATE5V_SAMPLE_H; sy++) {
			// Grid rows are spread evenly by integer scaling; for a 640 by 360 image, sx*640/32
			// and sy*360/18 pick every 20th pixel from 0 to 620 and 0 to 340.
			int py = sy * imgH / GATE5V_SAMPLE_H;
			if (py >= imgH) {
				py = imgH - 1;
			}
			for (int sx = 0; sx < GATE5V_SAMPLE_W; sx++) {
				int px = sx * imgW / GATE5V_SAMPLE_W;
				if (px >= imgW) {
					px = imgW - 1;
				}
				int argb = reader.getArgb(px, py);
				int luma = lumaFromArgb(argb);
				min = Math.min(min, luma);
				max = Math.max(max, luma);
				sum += luma;
				count++;
			}
		}
		double avg = count > 0 ? (double) sum / count : 0;
		// Example: max 7 and avg 3.5 is a black candidate; a single point at luma 8 makes the
		// frame pass even if the rest is black.
		boolean blackCandidate = max < GATE5V_BLACK_MAX_THRESHOLD && avg < GATE5V_BLACK_AVG_THRESHOLD;
		return new BrightnessSample(min, max, avg, blackCandidate, false);
	}

	/**
	 * 2つのスナップショットの輝度差を縮小サンプルで求める。
	 */
	private PixelDiffSample compareSnapshots(WritableImage previous, WritableImage current) {
		// Both images must exist and have the same size; if the view was resized between snapshots
		// the result is unavailable and no freeze verdict is made.
		if (previous == null || current == null) {
			return new PixelDiffSample(0, 0, true);
		}
		int imgW = (int) current.getWidth();
		int imgH = (int) current.getHeight();
		if (imgW <= 0 || imgH <= 0 || (int) previous.getWidth() != imgW || (int) previous.getHeight() != imgH) {
			return new PixelDiffSample(0, 0, true);
		}
		PixelReader prevReader = previous.getPixelReader();
		PixelReader currReader = current.getPixelReader();
		if (prevReader == null || currReader == null) {
			return new PixelDiffSample(0, 0, true);
		}
		int maxDiff = 0;
		long sumDiff = 0;
		int count = 0;
		for (int sy = 0; sy < GATE5V_SAMPLE_H; sy++) {
			int py = sy * imgH / GATE5V_SAMPLE_H;
			if (py >= imgH) {
				py = imgH - 1;
			}
			for (int sx = 0; sx < GATE5V_SAMPLE_W; sx++) {
				int px = sx * imgW / GATE5V_SAMPLE_W;
				if (px >= imgW) {
					px = imgW - 1;
				}
				int prevLuma = lumaFromArgb(prevReader.getArgb(px, py));
				int currLuma = lumaFromArgb(currReader.getArgb(px, py));
				// Differences are taken per grid point on luma, so a hue change with equal
				// brightness counts as no change.
				int diff = Math.abs(currLuma - prevLuma);
				maxDiff = Math.max(maxDiff, diff);
				sumDiff += diff;
				count++;
			}
		}
		double avgDiff = count > 0 ? (double) sumDiff / count : 0;
		return new PixelDiffSample(maxDiff, avgDiff, false);
	}

	/**
	 * Alpha is ignored. With Rec. 709 weights, pure white gives 255 and pure green (0,255,0) gives
	 * 182.376, rounded to 182.
	 */
	private static int lumaFromArgb(int argb) {
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		// Rec. 709 luma
		return (int) Math.round(0.2126 * r + 0.7152 * g + 0.0722 * b);
	}

	/** 新しい prepare / 黒再初期化など、pass 判定のスナップショット世代を無効化する。 */
	private void invalidateGate5vPassChecks() {
		// Bumping the generation orphans any sample timer still pending, and clearing the flag
		// lets the next onPlaying start a new chain.
		gate5vPassGeneration++;
		gate5vCheckScheduled = false;
		gate5vPreviousSnapshot = null;
	}

	/**
	 * 再生中に MediaView を表示する。
	 */
	private void showOverlayDuringPlayback() {
		if (mediaView != null) {
			mediaView.setVisible(true);
		}
	}

	/**
	 * Snapshots even while the view is hidden; a failing snapshot is logged and returned as null,
	 * which the brightness sampler reports as unavailable.
	 */
	private WritableImage snapshotMediaViewForGate5v() {
		if (mediaView == null) {
			return null;
		}
		try {
			return mediaView.snapshot(null, null);
		} catch (Throwable ex) {
			writeLog("[native-video] gate5v: snapshot failed fname=%s err=%s", currentFname, ex.toString());
			return null;
		}
	}

	/**
	 * Unlike the gate snapshot, returns null while the view is hidden, so a hidden overlay
	 * produces unavailable mid-play ticks.
	 */
	private WritableImage snapshotMediaViewVisible() {
		if (mediaView == null || !mediaView.isVisible()) {
			return null;
		}
		try {
			return mediaView.snapshot(null, null);
		} catch (Throwable ex) {
			writeLog("[native-video] mid-play: snapshot failed fname=%s err=%s", currentFname, ex.toString());
			return null;
		}
	}

	/**
	 * Returns -1 when there is no player, no time or the read throws.
	 */
	private double readCurrentTimeSec() {
		if (mediaPlayer == null) {
			return -1;
		}
		try {
			Duration position = mediaPlayer.getCurrentTime();
			return position != null ? position.toSeconds() : -1;
		} catch (Throwable ignored) {
			return -1;
		}
	}

	private void stopMidPlayMonitor() {
		if (midPlayTick > 0) {
			writeLog("[native-video] mid-play: monitor stop ticks=%d fname=%s", midPlayTick, currentFname);
		}
		// Bumping the generation makes any tick already scheduled return on arrival; tick counters
		// and previous values reset for the next start.
		midPlayMonitorGeneration++;
		midPlayPreviousSnapshot = null;
		midPlayPreviousCurrentTimeSec = -1;
		midPlayTick = 0;
	}

	private void scheduleMidPlayTick(int generation, int delayMs) {
		PauseTransition delay = new PauseTransition(Duration.millis(delayMs));
		delay.setOnFinished(finished -> runMidPlayTick(generation));
		delay.play();
	}

	/**
	 * A tick does nothing once its generation is stale, the player or view is gone, or playback is
	 * no longer PLAYING; in each case the chain ends because nothing reschedules it.
	 */
	private void runMidPlayTick(int generation) {
		if (generation != midPlayMonitorGeneration) {
			return;
		}
		if (mediaPlayer == null || mediaView == null) {
			return;
		}
		if (mediaPlayer.getStatus() != MediaPlayer.Status.PLAYING) {
			return;
		}
		midPlayTick++;
		double currentTimeSec = readCurrentTimeSec();
		// The first tick has no previous time, so the delta is -1 and cannot satisfy the
		// freeze-suspect time rule.
		double timeDeltaSec = midPlayPreviousCurrentTimeSec >= 0
				? currentTimeSec - midPlayPreviousCurrentTimeSec
				: -1;
		WritableImage snapshot = snapshotMediaViewVisible();
		BrightnessSample sample = sampleMediaViewBrightness(snapshot);
		PixelDiffSample diff = null;
		if (midPlayPreviousSnapshot != null && snapshot != null) {
			diff = compareSnapshots(midPlayPreviousSnapshot, snapshot);
		}
		if (sample.unavailable) {
			writeLog(
					"[native-video] mid-play: tick=%d currentTime=%.3f timeDelta=%.3f unavailable fname=%s",
					midPlayTick, currentTimeSec, timeDeltaSec, currentFname);
		} else if (diff != null && !diff.unavailable) {
			// Freeze-suspect means the picture stayed within the unchanged thresholds while media
			// time moved forward. Example: diffMax 3, diffAvg 0.8 and delta 0.50 s is logged as
			// suspect; delta 0.10 s is not. This is logged only; nothing is changed.
			boolean freezeSuspect = diff.maxDiff <= GATE5V_FREEZE_MAX_LUMA_DIFF
					&& diff.avgDiff <= GATE5V_FREEZE_AVG_LUMA_DIFF
					&& timeDeltaSec >= MIDPLAY_TIME_ADVANCE_MIN_SEC;
			if (freezeSuspect) {
				writeLog(
						"[native-video] mid-play: freeze-suspect tick=%d currentTime=%.3f timeDelta=%.3f min=%d max=%d avg=%.1f diffMax=%d diffAvg=%.1f fname=%s",
						midPlayTick, currentTimeSec, timeDeltaSec, sample.min, sample.max, sample.avg, diff.maxDiff,
						diff.avgDiff, currentFname);
			} else {
				writeLog(
						"[native-video] mid-play: tick=%d currentTime=%.3f timeDelta=%.3f min=%d max=%d avg=%.1f diffMax=%d diffAvg=%.1f fname=%s",
						midPlayTick, currentTimeSec, timeDeltaSec, sample.min, sample.max, sample.avg, diff.maxDiff,
						diff.avgDiff, currentFname);
			}
		} else {
			writeLog(
					"[native-video] mid-play: tick=%d currentTime=%.3f timeDelta=%.3f min=%d max=%d avg=%.1f fname=%s",
					midPlayTick, currentTimeSec, timeDeltaSec, sample.min, sample.max, sample.avg, currentFname);
		}
		// The snapshot is kept even when null, so a hidden tick prevents a comparison on the
		// following tick.
		midPlayPreviousSnapshot = snapshot;
		midPlayPreviousCurrentTimeSec = currentTimeSec;
		// Status is read again so that a pause or end reached during this tick does not schedule
		// another.
		if (mediaPlayer.getStatus() != MediaPlayer.Status.PLAYING) {
			return;
		}
		scheduleMidPlayTick(generation, MIDPLAY_MONITOR_INTERVAL_MS);
	}

	private void startMidPlayMonitor() {
		midPlayMonitorGeneration++;
		int generation = midPlayMonitorGeneration;
		midPlayPreviousSnapshot = null;
		midPlayPreviousCurrentTimeSec = -1;
		midPlayTick = 0;
		writeLog("[native-video] mid-play: monitor start fname=%s startDelay=%dms interval=%dms",
				currentFname, MIDPLAY_MONITOR_START_DELAY_MS, MIDPLAY_MONITOR_INTERVAL_MS);
		scheduleMidPlayTick(generation, MIDPLAY_MONITOR_START_DELAY_MS);
	}

	/**
	 * "playing" is only sent from here, after the gate passes or is skipped, not directly from
	 * onPlaying. That way the sink does not hear "playing" for a picture the gate is about to
	 * reject.
	 */
	private void firePlayingEvent() {
		gate5vCheckScheduled = false;
		gate5vPreviousSnapshot = null;
		writeLog("[native-video] gate5v: pass -> playing fname=%s", currentFname);
		fireEvent("playing", String.format("{\"fname\":\"%s\"}", jsonEscape(currentFname)));
		startMidPlayMonitor();
	}

	/**
	 * kind is either "black" or "freeze"; each has its own counter and limit. The counters are not
	 * reset by a rebuild, so with a black limit of 2 the third black verdict since prepare or play
	 * goes on to the failure event.
	 */
	private void handleGate5vReject(
			String kind,
			BrightnessSample sample,
			PixelDiffSample diff,
			int sampleIndex) {
		gate5vCheckScheduled = false;
		gate5vPreviousSnapshot = null;
		if ("freeze".equals(kind) && diff != null && !diff.unavailable) {
			writeLog(
					"[native-video] gate5v: freeze-candidate min=%d max=%d avg=%.1f diffMax=%d diffAvg=%.1f sample=%d fname=%s",
					sample.min, sample.max, sample.avg, diff.maxDiff, diff.avgDiff, sampleIndex + 1, currentFname);
		} else {
			writeLog(
					"[native-video] gate5v: black-candidate min=%d max=%d avg=%.1f sample=%d fname=%s",
					sample.min, sample.max, sample.avg, sampleIndex + 1, currentFname);
		}
		int retryMax = "freeze".equals(kind) ? GATE5V_FREEZE_NATIVE_RETRY_MAX : GATE5V_BLACK_NATIVE_RETRY_MAX;
		int retryCount = "freeze".equals(kind) ? gate5vFreezeNativeRetryCount : gate5vBlackNativeRetryCount;
		// Below the limit the counter is bumped and the player is rebuilt; the rebuilt player's
		// onPlaying runs a new gate chain.
		if (retryCount < retryMax) {
			if ("freeze".equals(kind)) {
				gate5vFreezeNativeRetryCount++;
				retryCount = gate5vFreezeNativeRetryCount;
			} else {
				gate5vBlackNativeRetryCount++;
				retryCount = gate5vBlackNativeRetryCount;
			}
			writeLog("[native-video] gate5v: %s reinit retry=%d fname=%s", kind, retryCount, currentFname);
			recreatePlayerForGate5v();
			return;
		}
		writeLog(
				"[native-video] gate5v: black-failed min=%d max=%d avg=%.1f reason=%s fname=%s",
				sample.min, sample.max, sample.avg, kind, currentFname);
		// The failure payload carries the brightness of the rejected sample and the kind as
		// reason.
		String json = String.format(
				"{\"fname\":\"%s\",\"min\":%d,\"max\":%d,\"avg\":%.1f,\"reason\":\"%s\"}",
				jsonEscape(currentFname), sample.min, sample.max, sample.avg, jsonEscape(kind));
		fireGate5vBlackFailed(json);
	}

	/**
	 * Each sample waits only the gap since the previous one. Index 0 waits 150 ms and index 1
	 * waits 900 minus 150, which is 750 ms, so samples land about 150 and 900 ms after the check
	 * starts.
	 */
	private void scheduleGate5vSample(int generation, int sampleIndex) {
		int delayMs = sampleIndex == 0
				? GATE5V_SAMPLE_DELAYS_MS[0]
				: GATE5V_SAMPLE_DELAYS_MS[sampleIndex] - GATE5V_SAMPLE_DELAYS_MS[sampleIndex - 1];
		PauseTransition delay = new PauseTransition(Duration.millis(delayMs));
		delay.setOnFinished(finished -> {
			if (generation != gate5vPassGeneration) {
				return;
			}
			// Without a view or player nothing can be judged, and the sample is treated as a pass.
			if (mediaView == null || mediaPlayer == null) {
				writeLog(
						"[native-video] gate5v: skip (no view/player) sample=%d fname=%s",
						sampleIndex + 1, currentFname);
				firePlayingEvent();
				return;
			}
			WritableImage snapshot = snapshotMediaViewForGate5v();
			BrightnessSample sample = sampleMediaViewBrightness(snapshot);
			int sampleNo = sampleIndex + 1;
			if (sample.unavailable) {
				writeLog(
						"[native-video] gate5v: sample %d unavailable fname=%s",
						sampleNo, currentFname);
				// An unavailable first sample moves on to the next one; an unavailable last sample
				// counts as a pass, so a snapshot failure never blocks playback.
				if (sampleIndex >= GATE5V_SAMPLE_DELAYS_MS.length - 1) {
					writeLog("[native-video] gate5v: pass (snapshot unavailable) fname=%s", currentFname);
					firePlayingEvent();
					return;
				}
				scheduleGate5vSample(generation, sampleIndex + 1);
				return;
			}
			writeLog(
					"[native-video] gate5v: sample %d min=%d max=%d avg=%.1f fname=%s",
					sampleNo, sample.min, sample.max, sample.avg, currentFname);
			// A black verdict on any sample rejects at once without waiting for later samples.
			if (sample.blackCandidate) {
				handleGate5vReject("black", sample, null, sampleIndex);
				return;
			}
			// The freeze test runs only on the last sample and only if the first sample's snapshot
			// was kept, comparing frames taken about 750 ms apart.
			if (sampleIndex == GATE5V_SAMPLE_DELAYS_MS.length - 1 && gate5vPreviousSnapshot != null) {
				PixelDiffSample diff = compareSnapshots(gate5vPreviousSnapshot, snapshot);
				if (!diff.unavailable
						&& diff.maxDiff <= GATE5V_FREEZE_MAX_LUMA_DIFF
						&& diff.avgDiff <= GATE5V_FREEZE_AVG_LUMA_DIFF) {
					handleGate5vReject("freeze", sample, diff, sampleIndex);
					return;
				}
				if (!diff.unavailable) {
					writeLog(
							"[native-video] gate5v: sample %d motion diffMax=%d diffAvg=%.1f fname=%s",
							sampleNo, diff.maxDiff, diff.avgDiff, currentFname);
				}
			}
			if (sampleIndex >= GATE5V_SAMPLE_DELAYS_MS.length - 1) {
				writeLog(
						"[native-video] gate5v: pass min=%d max=%d avg=%.1f samples=%d fname=%s",
						sample.min, sample.max, sample.avg, GATE5V_SAMPLE_DELAYS_MS.length, currentFname);
				firePlayingEvent();
				return;
			}
			// Only a non-final, available sample is kept for comparison.
			gate5vPreviousSnapshot = snapshot;
			scheduleGate5vSample(generation, sampleIndex + 1);
		});
		delay.play();
	}

	/**
	 * setOnPlaying 後のサンプル列で全黒・フリーズをゲートする。
	 * 全黒→再 init（最大2回）、フリーズ→再 init（最大1回）。超過で <code>gate5v-black-failed</code>。
	 */
	private void runGate5vCheck() {
		// Repeated onPlaying while a chain is pending is ignored; the flag is cleared when the
		// chain ends in pass or reject, or by invalidation.
		if (gate5vCheckScheduled) {
			return;
		}
		gate5vCheckScheduled = true;
		gate5vPassGeneration++;
		int generation = gate5vPassGeneration;
		gate5vPreviousSnapshot = null;
		scheduleGate5vSample(generation, 0);
	}

	/**
	 * gate5v 不合格時、再生を一時停止しオーバーレイを隠す。
	 */
	private void pausePlaybackImmediately() {
		stopMidPlayMonitor();
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (Throwable ignored) {
				// ignore
			}
			writeLog("[native-video] pause (gate5v-failure): fname=%s", currentFname);
		}
		if (mediaView != null) {
			mediaView.setVisible(false);
		}
	}

	private void fireGate5vBlackFailed(String jsonPayload) {
		pausePlaybackImmediately();
		fireEvent("gate5v-black-failed", jsonPayload);
	}

	/**
	 * gate5v 不合格時の再初期化。
	 * MediaView 破棄 → ensureOverlay 再付与 → MediaPlayer 破棄 → 新 MediaPlayer + bind → setOnReady で seek(0) キックと再生。
	 */
	private void recreatePlayerForGate5v() {
		// Invalidated first so samples still pending against the old player are dropped. Each
		// early exit below ends in the failure event instead of retrying again.
		invalidateGate5vPassChecks();
		if (currentPath.isEmpty()) {
			writeLog("[native-video] gate5v reinit: no media path fname=%s", currentFname);
			fireGate5vBlackFailed(String.format(
					"{\"fname\":\"%s\",\"reason\":\"no-path\"}",
					jsonEscape(currentFname)));
			return;
		}
		File file = new File(currentPath);
		if (!file.isFile()) {
			writeLog("[native-video] gate5v reinit: file not found path=%s fname=%s", currentPath, currentFname);
			fireGate5vBlackFailed(String.format(
					"{\"fname\":\"%s\",\"reason\":\"file-not-found\"}",
					jsonEscape(currentFname)));
			return;
		}
		try {
			// The view is discarded and recreated before the player is disposed, so the new player
			// is bound to a fresh MediaView. disposePlayer then clears only the new, still empty
			// view.
			detachAndRemoveMediaView();
			if (!ensureOverlay()) {
				writeLog("[native-video] gate5v reinit: overlay not ready fname=%s", currentFname);
				fireGate5vBlackFailed(String.format(
						"{\"fname\":\"%s\",\"reason\":\"overlay-not-ready\"}",
						jsonEscape(currentFname)));
				return;
			}
			disposePlayer();
			String uri = file.toURI().toString();
			writeLog(
					"[native-video] gate5v reinit: fname=%s uri=%s blackRetry=%d freezeRetry=%d",
					currentFname, uri, gate5vBlackNativeRetryCount, gate5vFreezeNativeRetryCount);
			Media media = new Media(uri);
			createBoundMediaPlayer(media);
			// Once ready, the new player restarts from zero and plays; its onPlaying runs a new
			// gate check.
			mediaPlayer.setOnReady(this::startPlaybackWithSeekKick);
		} catch (Throwable ex) {
			writeLog("[native-video] gate5v reinit failed: %s", ex.toString());
			fireGate5vBlackFailed(String.format(
					"{\"fname\":\"%s\",\"reason\":\"reinit-exception\",\"message\":\"%s\"}",
					jsonEscape(currentFname),
					jsonEscape(ex.toString())));
		}
	}

	/** 0〜1 にクランプする。 */
	private static double clampVolume(double volume) {
		if (volume < 0) {
			return 0;
		}
		if (volume > 1) {
			return 1;
		}
		return volume;
	}

	/**
	 * Uses the stored volume so a player created after setVolume starts at the same level.
	 */
	private void applyVolumeToPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume);
		}
	}

	/**
	 * bind 後の MediaPlayer にライフサイクルハンドラを登録する。
	 */
	private void wireMediaPlayerLifecycleHandlers(Media media) {
		// The media argument is not read here; handlers act on the mediaPlayer field current when
		// they run.
		applyVolumeToPlayer();
		// On every transition to PLAYING, including a resume, volume and bounds are reapplied and
		// a gate check is started.
		mediaPlayer.setOnPlaying(() -> {
			applyVolumeToPlayer();
			applyPendingBounds();
			writeLog(
					"[native-video] onPlaying: fname=%s volume=%.3f layout=%.0f,%.0f fit=%.0fx%.0f inScene=%s",
					currentFname,
					volume,
					mediaView.getLayoutX(),
					mediaView.getLayoutY(),
					mediaView.getFitWidth(),
					mediaView.getFitHeight(),
					mediaView.getScene() != null);
			runGate5vCheck();
		});
		// The player is not stopped at the end, so the MediaView keeps showing the last frame
		// until the sink acts.
		mediaPlayer.setOnEndOfMedia(() -> {
			stopMidPlayMonitor();
			// 停止せず終了フレームを保持する
			writeLog("[native-video] ended: fname=%s (frame held)", currentFname);
			fireEvent("ended", String.format("{\"fname\":\"%s\"}", jsonEscape(currentFname)));
		});
		mediaPlayer.setOnError(() -> {
			writeLog("[native-video] error: fname=%s", currentFname);
			fireEvent("error", String.format(
					"{\"fname\":\"%s\",\"reason\":\"media-player-error\"}",
					jsonEscape(currentFname)));
		});
	}

	/**
	 * Duration is reported as 0 when the player has none or reading it throws; width and height
	 * come from the Media.
	 */
	private void fireReadyEvent(Media media) {
		double duration = 0;
		try {
			if (mediaPlayer.getTotalDuration() != null) {
				duration = mediaPlayer.getTotalDuration().toSeconds();
			}
		} catch (Throwable ignored) {
			// ignore
		}
		int width = media.getWidth();
		int height = media.getHeight();
		writeLog(
				"[native-video] ready: fname=%s duration=%.2f %dx%d visible=%s inScene=%s",
				currentFname, duration, width, height, mediaView.isVisible(), mediaView.getScene() != null);
		fireEvent("ready", String.format(
				"{\"fname\":\"%s\",\"duration\":%.3f,\"videoWidth\":%d,\"videoHeight\":%d}",
				jsonEscape(currentFname),
				duration,
				width,
				height));
	}

	/**
	 * 新しい MediaPlayer を生成し、現在の MediaView に bind する（prepare / play / gate5v 再初期化で共通）。
	 * ハンドラ登録は {@link #wireMediaPlayerLifecycleHandlers(Media)} で行う。
	 */
	private MediaPlayer createBoundMediaPlayer(Media media) {
		MediaPlayer player = new MediaPlayer(media);
		mediaPlayer = player;
		mediaView.setMediaPlayer(player);
		applyPendingBounds();
		wireMediaPlayerLifecycleHandlers(media);
		return player;
	}

	/**
	 * 同一ファイルで PAUSED 状態の resume 経路。
	 * 新 MediaPlayer / seek(0) は使わず、現在ポジションから play する。
	 */
	private void resumePausedPlayback() {
		try {
			if (!ensureOverlay()) {
				writeLog("[native-video] play: overlay not ready (resume) fname=%s", currentFname);
				fireEvent("error", String.format(
						"{\"fname\":\"%s\",\"reason\":\"play-overlay-not-ready\"}",
						jsonEscape(currentFname)));
				return;
			}
			applyPendingBounds();
			double posSec = 0;
			try {
				if (mediaPlayer.getCurrentTime() != null) {
					posSec = mediaPlayer.getCurrentTime().toSeconds();
				}
			} catch (Throwable ignored) {
				// ignore
			}
			writeLog("[native-video] play: fname=%s resume-paused position=%.2fs", currentFname, posSec);
			showOverlayDuringPlayback();
			mediaPlayer.play();
		} catch (Throwable e) {
			writeLog("[native-video] play failed (resume): %s", e.toString());
			fireEvent("error", String.format(
					"{\"fname\":\"%s\",\"reason\":\"play-exception\",\"message\":\"%s\"}",
					jsonEscape(currentFname),
					jsonEscape(e.toString())));
		}
	}

	/**
	 * seek(0) でキックしてから再生する。
	 */
	private void startPlaybackWithSeekKick() {
		applyPendingBounds();
		showOverlayDuringPlayback();
		try {
			mediaPlayer.seek(Duration.ZERO);
		} catch (Throwable e) {
			writeLog("[native-video] play: seek(0) failed fname=%s err=%s", currentFname, e.toString());
		}
		writeLog("[native-video] play: fname=%s seek-kick", currentFname);
		mediaPlayer.play();
	}

	/**
	 * native-video の能力フラグ。常に true。
	 *
	 * @return true
	 */
	public boolean isNativeVideoEnabled() {
		return true;
	}

	/**
	 * MediaView の配置を pending bounds に保存し、UI スレッドで反映する。
	 */
	public void setBounds(double x, double y, double width, double height) {
		pendingX = x;
		pendingY = y;
		pendingW = width;
		pendingH = height;
		hasPendingBounds = true;
		Platform.runLater(() -> {
			if (!ensureOverlay()) {
				return;
			}
			applyPendingBounds();
		});
	}

	/**
	 * メディアを準備し、ready イベントを返す。
	 */
	public void prepare(String mediaPath, String fname) {
		// Null name or path becomes an empty string; retry counters and any pending gate chain are
		// reset before the file check.
		currentFname = fname != null ? fname : "";
		currentPath = mediaPath != null ? mediaPath : "";
		gate5vBlackNativeRetryCount = 0;
		gate5vFreezeNativeRetryCount = 0;
		invalidateGate5vPassChecks();
		// The file check runs on the calling thread; a missing file fires error and nothing is
		// posted to the FX thread.
		File file = new File(currentPath);
		if (!file.isFile()) {
			writeLog("[native-video] prepare: file not found path=%s fname=%s", currentPath, currentFname);
			fireEvent("error", String.format(
					"{\"fname\":\"%s\",\"reason\":\"file-not-found\",\"path\":\"%s\"}",
					jsonEscape(currentFname),
					jsonEscape(currentPath)));
			return;
		}
		Platform.runLater(() -> {
			try {
				if (!ensureOverlay()) {
					writeLog("[native-video] prepare: overlay not ready fname=%s", currentFname);
					fireEvent("error", String.format(
							"{\"fname\":\"%s\",\"reason\":\"overlay-not-ready\"}",
							jsonEscape(currentFname)));
					return;
				}
				disposePlayer();
				String uri = file.toURI().toString();
				writeLog(
						"[native-video] prepare: fname=%s uri=%s size=%d bounds=%.0f,%.0f,%.0fx%.0f",
						currentFname,
						uri,
						file.length(),
						pendingX,
						pendingY,
						pendingW,
						pendingH);
				Media media = new Media(uri);
				createBoundMediaPlayer(media);
				// prepare ends at ready: bounds are applied and the ready event sent, but playback
				// does not start.
				mediaPlayer.setOnReady(() -> {
					applyPendingBounds();
					fireReadyEvent(media);
				});
			} catch (Throwable e) {
				writeLog("[native-video] prepare failed: %s", e.toString());
				fireEvent("error", String.format(
						"{\"fname\":\"%s\",\"reason\":\"prepare-exception\",\"message\":\"%s\"}",
						jsonEscape(currentFname),
						jsonEscape(e.toString())));
			}
		});
	}

	/**
	 * 再生を開始する。
	 * <p>
	 * {@link MediaPlayer.Status#PAUSED} なら現在位置から再開する。
	 * それ以外は毎回 {@link MediaView} と {@link MediaPlayer} を作り直し、ready 後に {@code seek(0)} から再生する。
	 */
	public void play() {
		Platform.runLater(() -> {
			// Only a PAUSED player with a known path resumes in place; READY, STOPPED or finished
			// players take the full rebuild below.
			if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED && !currentPath.isEmpty()) {
				resumePausedPlayback();
				return;
			}
			// A fresh play resets both retry counters, giving the gate its full allowance again.
			gate5vBlackNativeRetryCount = 0;
			gate5vFreezeNativeRetryCount = 0;
			invalidateGate5vPassChecks();
			if (currentPath.isEmpty()) {
				writeLog("[native-video] play: no media path fname=%s", currentFname);
				fireEvent("error", String.format(
						"{\"fname\":\"%s\",\"reason\":\"play-without-path\"}",
						jsonEscape(currentFname)));
				return;
			}
			File file = new File(currentPath);
			if (!file.isFile()) {
				writeLog("[native-video] play: file not found path=%s fname=%s", currentPath, currentFname);
				fireEvent("error", String.format(
						"{\"fname\":\"%s\",\"reason\":\"file-not-found\",\"path\":\"%s\"}",
						jsonEscape(currentFname),
						jsonEscape(currentPath)));
				return;
			}
			try {
				// Removing the view first makes ensureOverlay create a new MediaView for the new
				// player.
				detachAndRemoveMediaView();
				if (!ensureOverlay()) {
					writeLog("[native-video] play: overlay not ready fname=%s", currentFname);
					fireEvent("error", String.format(
							"{\"fname\":\"%s\",\"reason\":\"play-overlay-not-ready\"}",
							jsonEscape(currentFname)));
					return;
				}
				disposePlayer();
				String uri = file.toURI().toString();
				writeLog("[native-video] play: fname=%s recreate player+view uri=%s", currentFname, uri);
				Media media = new Media(uri);
				createBoundMediaPlayer(media);
				mediaPlayer.setOnReady(this::startPlaybackWithSeekKick);
			} catch (Throwable e) {
				writeLog("[native-video] play failed: %s", e.toString());
				fireEvent("error", String.format(
						"{\"fname\":\"%s\",\"reason\":\"play-exception\",\"message\":\"%s\"}",
						jsonEscape(currentFname),
						jsonEscape(e.toString())));
			}
		});
	}

	/**
	 * Hides the overlay and invalidates the gate so samples due after the pause are ignored.
	 */
	public void pause() {
		Platform.runLater(() -> {
			stopMidPlayMonitor();
			invalidateGate5vPassChecks();
			if (mediaPlayer != null) {
				writeLog("[native-video] pause: fname=%s", currentFname);
				mediaPlayer.pause();
				if (mediaView != null) {
					mediaView.setVisible(false);
				}
			}
		});
	}

	/**
	 * The monitor is not stopped here; its next tick sees a non-PLAYING status and ends the chain.
	 */
	public void stop() {
		Platform.runLater(() -> {
			invalidateGate5vPassChecks();
			if (mediaPlayer != null) {
				writeLog("[native-video] stop: fname=%s", currentFname);
				mediaPlayer.stop();
			}
		});
	}

	/**
	 * 音量を 0〜1 にクランプして保持し、UI スレッドで MediaPlayer に反映する。
	 * prepare で MediaPlayer 未生成のときは保持のみ、次の new でも同値を適用する。
	 */
	public void setVolume(double volume) {
		// Example: 1.5 is stored as 1 and -0.2 as 0.
		double v = clampVolume(volume);
		this.volume = v;
		Platform.runLater(() -> {
			applyVolumeToPlayer();
			writeLog("[native-video] setVolume: %.3f fname=%s hasPlayer=%s", v, currentFname, mediaPlayer != null);
		});
	}

	/**
	 * オーバーレイを手動で表示/非表示する。
	 */
	public void setOverlayVisible(boolean visible) {
		Platform.runLater(() -> {
			// Showing may attach a view first; hiding with no view does nothing.
			if (visible && mediaView == null && !ensureOverlay()) {
				return;
			}
			if (mediaView != null) {
				mediaView.setVisible(visible);
				writeLog("[native-video] overlay visible=%s fname=%s", visible, currentFname);
			}
		});
	}

	/**
	 * Disposes the player and clears the current file, but leaves the MediaView in the scene for
	 * reuse.
	 */
	public void release() {
		Platform.runLater(() -> {
			writeLog("[native-video] release: fname=%s", currentFname);
			stopMidPlayMonitor();
			disposePlayer();
			currentFname = "";
			currentPath = "";
			gate5vBlackNativeRetryCount = 0;
			gate5vFreezeNativeRetryCount = 0;
			invalidateGate5vPassChecks();
		});
	}

	/**
	 * 完全な再初期化。
	 * MediaView を WebView から切り離して解放し、次の prepare/play で新規生成・再付与させる。
	 */
	public void forceFullReinit() {
		Platform.runLater(() -> {
			writeLog("[native-video] forceFullReinit: fname=%s", currentFname);
			stopMidPlayMonitor();
			disposePlayer();
			detachAndRemoveMediaView();
			overlayAttached = false;
			gate5vBlackNativeRetryCount = 0;
			gate5vFreezeNativeRetryCount = 0;
			invalidateGate5vPassChecks();
		});
	}

	/**
	 * Luma statistics of one grid-sampled snapshot; unavailable marks that no pixels could be
	 * read, and the other values are then 0.
	 */
	private static final class BrightnessSample {
		final int min;
		final int max;
		final double avg;
		final boolean blackCandidate;
		final boolean unavailable;

		BrightnessSample(int min, int max, double avg, boolean blackCandidate, boolean unavailable) {
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.blackCandidate = blackCandidate;
			this.unavailable = unavailable;
		}
	}

	/**
	 * Luma difference between two same-sized snapshots; unavailable when they cannot be compared.
	 */
	private static final class PixelDiffSample {
		final int maxDiff;
		final double avgDiff;
		final boolean unavailable;

		PixelDiffSample(int maxDiff, double avgDiff, boolean unavailable) {
			this.maxDiff = maxDiff;
			this.avgDiff = avgDiff;
			this.unavailable = unavailable;
		}
	}
}
