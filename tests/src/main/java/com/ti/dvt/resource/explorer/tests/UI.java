package com.ti.dvt.resource.explorer.tests;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * The tests run off the UI thread; these run their workbench calls on it and wait for what the
 * plug-in's threads do.
 */
class UI {

	/** The workbench, once it has a window. */
	static IWorkbench workbench() {
		waitFor(() -> PlatformUI.isWorkbenchRunning()
				&& sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()) != null, 120000);
		return PlatformUI.getWorkbench();
	}

	static IWorkbenchPage page() {
		return sync(() -> workbench().getWorkbenchWindows()[0].getActivePage());
	}

	static <T> T sync(Callable<T> call) {
		Object[] result = new Object[1];
		RuntimeException[] error = new RuntimeException[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				error[0] = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Polls until the condition holds; false when the time runs out first. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}
}
