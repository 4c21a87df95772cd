/*
 * Gives tests one JavaFX toolkit per JVM, a way to run a callable on the FX thread and wait for
 * its result, and a single ExamServer. Both start methods are synchronized and guard on static
 * fields, so repeated or concurrent calls after the first do nothing.
 */
package pellavik;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import stubs.ExamServer;

/**
 * テスト共通: JavaFXの起動(JVMで一度)、FXスレッドでの実行、サーバーのスタンドインの起動(一度)
 */
class FxTestUtil {
	private static boolean fxStarted = false;
	private static ExamServer server = null;

	static synchronized void startFx() {
		if (!fxStarted) {
			// The startup runnable is empty because only the running toolkit is needed.
			Platform.startup(() -> {
			});
			// Without this, hiding the last window would shut JavaFX down and later runLater tasks
			// would never run.
			Platform.setImplicitExit(false);
			fxStarted = true;
		}
	}

	static <T> T onFx(Callable<T> call) throws Exception {
		startFx();
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		// Waits at most 60 seconds, then throws TimeoutException; exceptions from call come back
		// wrapped in ExecutionException. Calling this on the FX thread would block the very thread
		// the task needs.
		return task.get(60, TimeUnit.SECONDS);
	}

	/**
	 * config.propertiesのURL(127.0.0.1:18080)でサーバーのスタンドインを起動する
	 */
	static synchronized ExamServer startServer() throws Exception {
		if (server == null) {
			// The directory path is relative, so it is resolved against the working directory the
			// tests run in.
			server = ExamServer.start(18080, new File("../../stubs/server"));
		}
		return server;
	}
}
