/*
 * Runs the JUnit classes inside a live workbench. The IDE workbench application is found in the
 * extension registry and started on this thread, where it returns once the workbench closes. A
 * second thread waits for a window, runs the tests, prints each test's name and then queues the
 * close on the display. The exit code comes from the JUnit result.
 */
package com.ti.dvt.resource.explorer.tests;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IWorkbench;
import org.junit.internal.TextListener;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the IDE workbench, runs the tests inside it off the UI thread, prints "N passed, N failed",
 * closes the workbench and returns 0 when all passed, 1 otherwise.
 */
public class TestApplication implements IApplication {

	static final Class<?>[] TESTS = { OpenCommandTest.class, PageControlsTest.class, ServerJobsTest.class };

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// The class to run is named by the first configuration element of the workbench
		// application extension and by its first run child.
		IConfigurationElement run = Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0];
		IApplication ide = (IApplication) run.createExecutableExtension("class");
		Result[] result = new Result[1];
		Thread tests = new Thread(() -> {
			IWorkbench workbench = UI.workbench();
			try {
				JUnitCore core = new JUnitCore();
				core.addListener(new TextListener(System.out));
				core.addListener(new RunListener() {
					@Override
					public void testStarted(Description description) {
						System.out.println("Test: " + description.getMethodName());
					}
				});
				result[0] = core.run(TESTS);
			} finally {
				// Queuing the close in a finally lets ide.start return even when the run throws,
				// so the join below does not wait forever.
				workbench.getDisplay().asyncExec(workbench::close);
			}
		}, "tests");
		tests.start();
		ide.start(context);
		tests.join();
		// A null result means the run threw before it finished; this counts as one failure and
		// none passed, so the exit code is 1.
		int failed = result[0] == null ? 1 : result[0].getFailureCount();
		int passed = result[0] == null ? 0 : result[0].getRunCount() - failed;
		System.out.println(passed + " passed, " + failed + " failed");
		return failed == 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}
}
